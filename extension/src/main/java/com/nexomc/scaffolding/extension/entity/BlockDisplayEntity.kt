/*
 * A slot display entity that also shows a block: the block state id is translated through the
 * session's block mappings and stored as Bedrock display-block metadata.
 */
package com.nexomc.scaffolding.extension.entity

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes
import org.geysermc.geyser.entity.spawn.EntitySpawnContext
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.IntEntityMetadata

class BlockDisplayEntity(entitySpawnContext: EntitySpawnContext) : SlotDisplayEntity(entitySpawnContext) {
    fun setDisplayedBlockState(blockState: IntEntityMetadata) {
        metadata[EntityDataTypes.DISPLAY_BLOCK_STATE] = session.blockMappings.getBedrockBlock(blockState.primitiveValue)
    }
}
