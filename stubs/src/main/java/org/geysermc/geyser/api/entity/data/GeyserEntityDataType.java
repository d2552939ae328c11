// Stand-in for Geyser's entity data API (not served here): a typed entity data key.
package org.geysermc.geyser.api.entity.data;

public record GeyserEntityDataType<T>(String name) {
}
