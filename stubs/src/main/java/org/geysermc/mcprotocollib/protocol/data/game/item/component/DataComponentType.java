// Stand-in for MCProtocolLib (not served here): a typed item data component key.
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

public record DataComponentType<T>(String key) {
}
