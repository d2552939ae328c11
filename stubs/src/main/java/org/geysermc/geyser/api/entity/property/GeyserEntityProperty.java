// Stand-in for Geyser's entity property API (not served here): a Bedrock entity property.
package org.geysermc.geyser.api.entity.property;

import org.geysermc.geyser.api.util.Identifier;

public interface GeyserEntityProperty<T> {
    Identifier identifier();
}
