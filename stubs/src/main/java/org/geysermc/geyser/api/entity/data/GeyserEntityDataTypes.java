// Stand-in for Geyser's entity data API (not served here): the entity data an extension may override.
package org.geysermc.geyser.api.entity.data;

public final class GeyserEntityDataTypes {
    public static final GeyserEntityDataType<Float> WIDTH = new GeyserEntityDataType<>("width");
    public static final GeyserEntityDataType<Float> HEIGHT = new GeyserEntityDataType<>("height");
    public static final GeyserEntityDataType<Float> SCALE = new GeyserEntityDataType<>("scale");
    public static final GeyserEntityDataType<Byte> COLOR = new GeyserEntityDataType<>("color");

    private GeyserEntityDataTypes() {}
}
