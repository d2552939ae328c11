// Stand-in for MCProtocolLib (not served here): the item data components read here.
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import net.kyori.adventure.key.Key;
import org.cloudburstmc.nbt.NbtMap;

public final class DataComponentTypes {
    public static final DataComponentType<NbtMap> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<Key> ITEM_MODEL = new DataComponentType<>("minecraft:item_model");

    private DataComponentTypes() {}
}
