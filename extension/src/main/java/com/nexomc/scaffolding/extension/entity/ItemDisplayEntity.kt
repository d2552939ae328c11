/*
 * Turns the item of a Java item display into the held item of the Bedrock entity. setDisplayedItem
 * translates the stack and looks for a furniture mapping, by the nexo:id in its custom data or by
 * the Bedrock identifier. It applies that mapping's transform, the default one or none, and stores
 * the result in item. updateMainHand sends the item as a MobEquipmentPacket but does nothing until
 * the entity is valid, so spawnEntity sends it again once spawned. With logDisplays on, a summary
 * waits in resolved until the next updateBedrockMetadata logs it with the display type and clears
 * it.
 */
package com.nexomc.scaffolding.extension.entity

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.display.DisplayType
import com.nexomc.scaffolding.extension.util.Logs
import com.nexomc.scaffolding.extension.util.Vectors
import org.cloudburstmc.math.vector.Vector3f
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket
import org.geysermc.geyser.entity.spawn.EntitySpawnContext
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.geyser.translator.item.ItemTranslator
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ByteEntityMetadata
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponentTypes

/**
 * Item display entity: shows the held item of a Nexo furniture, placed by its mapping in `mappings/`.
 */
class ItemDisplayEntity(entitySpawnContext: EntitySpawnContext) : SlotDisplayEntity(entitySpawnContext) {
    /**
     * Null until set, and also when the byte is not a valid ordinal; the log then shows NONE.
     */
    private var displayType: DisplayType? = null

    /** Set when an item was resolved; logged once the packet's metadata is in, with its display type. */
    private var resolved: String? = null

    fun setDisplayedItem(entityMetadata: EntityMetadata<ItemStack, *>) {
        val config = ScaffoldingExtension.instance.configManager
        val stack = entityMetadata.value
        val translated = ItemTranslator.translateToBedrock(session, stack)
        // Nexo stores its item id in the custom data's PublicBukkitValues.
        val nexoId = stack?.dataComponents?.get(DataComponentTypes.CUSTOM_DATA)
            ?.getCompound("PublicBukkitValues")?.getString("nexo:id", null)
        val bedrockId = translated.definition.identifier
        // A missing nexo:id goes in as an empty string, so a stack without an id can still match
        // by its Bedrock identifier.
        val mapping = config.resolveFurniture(nexoId.orEmpty(), bedrockId)

        item = when {
            mapping != null -> translated.also {
                // The mapping's translation gets defaultOffset added: 0,0.5,0 plus 0,-0.375,0
                // gives 0,0.125,0.
                applyMappingTransform(
                    Vectors.parse(mapping.getString("rotation"), 0f),
                    Vectors.parse(mapping.getString("translation"), 0f).add(config.defaultOffset),
                    Vectors.parse(mapping.getString("scale"), 1f),
                )
            }
            // A hidden item sends AIR and leaves the previous transform in place.
            config.hideNonFurniture -> ItemData.AIR
            else -> translated.also { applyMappingTransform(Vector3f.ZERO, config.defaultOffset, Vector3f.from(1f, 1f, 1f)) }
        }
        // The "hidden" case is read off the AIR item. With hiding off, a bare stack logs "null ->
        // minecraft:stone, unmapped".
        if (config.logDisplays) resolved = "$nexoId -> $bedrockId, ${if (mapping != null) "mapped" else if (item.isNull) "hidden" else "unmapped"}"
        updateMainHand(session)
    }

    fun setDisplayType(entityMetadata: ByteEntityMetadata) {
        displayType = DisplayType.entries.getOrNull(entityMetadata.primitiveValue.toInt())
    }

    override fun updateBedrockMetadata() {
        super.updateBedrockMetadata()
        resolved?.let { Logs.info("Display: $it, display type ${displayType ?: DisplayType.NONE}") }
        resolved = null
    }

    /** Sends the shown item to the client as the entity's held item. */
    override fun updateMainHand(session: GeyserSession) {
        if (!valid) return
        session.sendUpstreamPacket(MobEquipmentPacket().also {
            it.runtimeEntityId = geyserId
            it.item = item
        })
    }

    override fun spawnEntity() {
        super.spawnEntity()
        updateMainHand(session)
    }
}
