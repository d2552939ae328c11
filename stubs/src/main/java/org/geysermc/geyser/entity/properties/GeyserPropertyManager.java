// Stand-in for Geyser core (not served here): property values waiting to be sent to the client.
package org.geysermc.geyser.entity.properties;

import java.util.LinkedHashMap;
import java.util.Map;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;

public final class GeyserPropertyManager {
    private final Map<String, Object> pending = new LinkedHashMap<>();

    public <T> void addProperty(GeyserEntityProperty<T> property, T value) {
        pending.put(property.identifier().toString(), value);
    }

    /** Hands over and forgets the values added since the last drain. */
    public Map<String, Object> drain() {
        Map<String, Object> out = new LinkedHashMap<>(pending);
        pending.clear();
        return out;
    }
}
