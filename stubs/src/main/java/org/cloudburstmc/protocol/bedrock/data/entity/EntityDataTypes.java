// Stand-in for Cloudburst protocol (not served here): the Bedrock entity data keys written here.
package org.cloudburstmc.protocol.bedrock.data.entity;

public final class EntityDataTypes {
    public static final EntityDataType<Float> SCALE = new EntityDataType<>("scale");
    public static final EntityDataType<Float> WIDTH = new EntityDataType<>("width");
    public static final EntityDataType<Float> HEIGHT = new EntityDataType<>("height");
    public static final EntityDataType<Byte> COLOR = new EntityDataType<>("color");
    /**
     * Cloudburst's protocol library types FLAGS as EnumSet<EntityFlag>, not Byte as this stub
     * does.
     */
    public static final EntityDataType<Byte> FLAGS = new EntityDataType<>("flags");
    public static final EntityDataType<Integer> AIR_SUPPLY = new EntityDataType<>("air_supply");
    public static final EntityDataType<String> NAME = new EntityDataType<>("name");
    public static final EntityDataType<Boolean> NAMETAG_ALWAYS_SHOW = new EntityDataType<>("nametag_always_show");
    public static final EntityDataType<Integer> FREEZING_EFFECT_STRENGTH = new EntityDataType<>("freezing_effect_strength");
    public static final EntityDataType<Object> DISPLAY_BLOCK_STATE = new EntityDataType<>("display_block_state");

    private EntityDataTypes() {}
}
