// Stand-in for MCProtocolLib (not served here): an item's data components.
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

import java.util.HashMap;
import java.util.Map;

public final class DataComponents {
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> DataComponents put(DataComponentType<T> type, T value) {
        components.put(type, value);
        return this;
    }
}
