// Stand-in for Geyser's pack API (not served here): the order a pack is applied in.
package org.geysermc.geyser.api.pack.option;

public record PriorityOption(int value) implements ResourcePackOption {
    public static PriorityOption priority(int priority) { return new PriorityOption(priority); }
}
