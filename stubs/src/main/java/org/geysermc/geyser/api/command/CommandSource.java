// Stand-in for Geyser's command API (not served here): whoever runs a command.
package org.geysermc.geyser.api.command;

public interface CommandSource {
    void sendMessage(String message);
}
