// Stand-in for Geyser core (not served here): an integer entity property (identifier, max, min, default).
package org.geysermc.geyser.entity.properties.type;

import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.api.util.Identifier;

public record IntProperty(Identifier identifier, int max, int min, int defaultValue) implements GeyserEntityProperty<Integer> {
}
