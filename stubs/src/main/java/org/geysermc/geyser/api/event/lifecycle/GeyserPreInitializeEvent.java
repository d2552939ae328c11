// Stand-in for Geyser's lifecycle events (not served here): fired before Geyser starts up.
package org.geysermc.geyser.api.event.lifecycle;

public final class GeyserPreInitializeEvent {
}
