// Stand-in for Geyser core (not served here): the registries Geyser seeds at start-up.
package org.geysermc.geyser.registry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.geysermc.geyser.entity.EntityTypeBase;
import org.geysermc.geyser.entity.VanillaEntityType;
import org.geysermc.geyser.entity.type.Entity;
import org.geysermc.mcprotocollib.protocol.data.game.entity.type.EntityType;

public final class Registries {
    /** The entity identifier list sent to Bedrock clients at login. */
    public static final SimpleRegistry<NbtMap> BEDROCK_ENTITY_IDENTIFIERS = new SimpleRegistry<>(NbtMap.builder()
        .putList("idlist", NbtType.COMPOUND, List.of(
            vanilla("minecraft:player", 1), vanilla("minecraft:armor_stand", 2), vanilla("minecraft:interaction", 3)))
        .build());

    /** Java entity types by identifier ("minecraft:armor_stand"), filled as their definitions are built. */
    public static final SimpleRegistry<Map<String, EntityTypeBase<?>>> JAVA_ENTITY_IDENTIFIERS = new SimpleRegistry<>(new ConcurrentHashMap<>());

    /** Java item ids to Bedrock item identifiers. */
    public static final SimpleRegistry<Map<Integer, String>> JAVA_ITEMS = new SimpleRegistry<>(new ConcurrentHashMap<>(Map.of(
        0, "minecraft:air", 1, "minecraft:stone", 2, "minecraft:paper", 3, "minecraft:leather_horse_armor",
        4, "minecraft:elytra", 5, "minecraft:diamond_chestplate")));

    /** Custom Bedrock items by the Java item model they stand for. */
    public static final SimpleRegistry<Map<String, String>> CUSTOM_ITEMS = new SimpleRegistry<>(new ConcurrentHashMap<>());

    static {
        EntityTypeBase<Entity> base = EntityTypeBase.baseBuilder(Entity.class).build();
        VanillaEntityType.inherited(Entity::new, base).type(EntityType.ARMOR_STAND).bedrockIdentifier("minecraft:armor_stand")
            .height(1.975f).width(0.5f).build();
        VanillaEntityType.inherited(Entity::new, base).type(EntityType.INTERACTION).bedrockIdentifier("minecraft:interaction")
            .height(1f).width(1f).build();
    }

    private Registries() {}

    private static NbtMap vanilla(String id, int rid) {
        return NbtMap.builder().putString("id", id).putString("bid", "").putBoolean("hasspawnegg", false)
            .putInt("rid", rid).putBoolean("summonable", true).build();
    }
}
