// Stand-in for Geyser's lifecycle events (not served here): fired when Geyser shuts down.
package org.geysermc.geyser.api.event.lifecycle;

public final class GeyserShutdownEvent {
}
