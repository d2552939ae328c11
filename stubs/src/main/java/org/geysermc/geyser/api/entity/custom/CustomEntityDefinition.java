// Stand-in for Geyser's custom entity API (not served here): a Bedrock-only entity type.
package org.geysermc.geyser.api.entity.custom;

import org.geysermc.geyser.api.util.Identifier;
import org.geysermc.geyser.entity.BedrockEntityDefinition;

public interface CustomEntityDefinition {
    Identifier identifier();

    static CustomEntityDefinition of(Identifier identifier) { return new BedrockEntityDefinition(identifier); }
}
