// Stand-in for Geyser's connection API (not served here): a Bedrock player's connection.
package org.geysermc.geyser.api.connection;

import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.command.CommandSource;

public interface GeyserConnection extends CommandSource {
    String xuid();

    boolean sendForm(Form form);
}
