// Stand-in for Geyser core (not served here): the Bedrock side of an entity type.
package org.geysermc.geyser.entity;

import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;
import org.geysermc.geyser.api.util.Identifier;

public record BedrockEntityDefinition(Identifier identifier) implements CustomEntityDefinition {
}
