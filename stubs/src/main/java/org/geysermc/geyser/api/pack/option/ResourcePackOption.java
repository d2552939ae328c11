// Stand-in for Geyser's pack API (not served here): an option applied to a resource pack.
package org.geysermc.geyser.api.pack.option;

public interface ResourcePackOption {
}
