// Stand-in for Geyser's lifecycle events (not served here): fired once Geyser has started.
package org.geysermc.geyser.api.event.lifecycle;

public final class GeyserPostInitializeEvent {
}
