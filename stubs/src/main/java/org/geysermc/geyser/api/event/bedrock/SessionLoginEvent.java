// Stand-in for Geyser's event API (not served here): fired with a Bedrock player's connection.
package org.geysermc.geyser.api.event.bedrock;

import org.geysermc.geyser.api.connection.GeyserConnection;

public final class SessionLoginEvent {
    private final GeyserConnection connection;

    public SessionLoginEvent(GeyserConnection connection) { this.connection = connection; }

    public GeyserConnection connection() { return connection; }
}
