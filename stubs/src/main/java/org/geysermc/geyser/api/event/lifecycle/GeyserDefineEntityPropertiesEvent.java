// Stand-in for Geyser's lifecycle events (not served here): integer properties declared on an entity type.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.api.util.Identifier;
import org.geysermc.geyser.entity.properties.type.IntProperty;

public final class GeyserDefineEntityPropertiesEvent {
    private final Map<Identifier, List<GeyserEntityProperty<?>>> properties = new HashMap<>();

    public GeyserEntityProperty<Integer> registerIntegerProperty(Identifier entity, Identifier id, int min, int max, int defaultValue) {
        if (min > max || defaultValue < min || defaultValue > max) throw new IllegalArgumentException("bad range for " + id);
        IntProperty property = new IntProperty(id, max, min, defaultValue);
        properties.computeIfAbsent(entity, k -> new ArrayList<>()).add(property);
        return property;
    }

    public List<GeyserEntityProperty<?>> properties(Identifier entity) { return properties.getOrDefault(entity, List.of()); }
}
