// Stand-in for Geyser core (not served here): a float entity property (identifier, max, min, default).
package org.geysermc.geyser.entity.properties.type;

import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.api.util.Identifier;

public record FloatProperty(Identifier identifier, float max, float min, float defaultValue) implements GeyserEntityProperty<Float> {
}
