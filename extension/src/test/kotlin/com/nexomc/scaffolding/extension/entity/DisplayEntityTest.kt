/*
 * Drives the display entities through Geyser's metadata handling without a Java server. create
 * builds an entity from the registered Java definition. translate feeds each metadata entry
 * through that definition and then runs the Bedrock update. Results are read back from the
 * MobEquipmentPackets sent and from the entity's scf: properties. The tests cover a mapped item
 * with a full transform, hidden and unmapped items with their log line, a block display, and how a
 * mapping's rotation, translation and scale combine with the metadata transform.
 */
package com.nexomc.scaffolding.extension.entity

import com.nexomc.scaffolding.extension.TestGeyser
import net.kyori.adventure.key.Key
import org.cloudburstmc.math.imaginary.Quaternionf
import org.cloudburstmc.math.vector.Vector3f
import org.cloudburstmc.nbt.NbtMap
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.entity.spawn.EntitySpawnContext
import org.geysermc.geyser.entity.type.Entity
import org.geysermc.geyser.registry.Registries
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.MetadataTypes
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ByteEntityMetadata
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.IntEntityMetadata
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ObjectEntityMetadata
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponents
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class DisplayEntityTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a mapped Nexo item on the registered item_display is shown with the mapping and metadata transform`() {
        val session = TestGeyser.start(dir).connect("Steve", "1")
        // Java id 10; the Geyser id comes from the session counter inside create.
        val entity = create(session, "item_display", 10)
        assertEquals("scf:item_display", entity.bedrockIdentifier())

        // The item arrives before the client sees the entity: nothing is sent until it spawns, then the item is.
        translate(entity, ObjectEntityMetadata(23, MetadataTypes.ITEM_STACK, nexoItem("example_chair")))
        // The item is handled before spawning, so updateMainHand sees no valid entity and sends
        // nothing.
        assertTrue(session.upstreamPackets().isEmpty())
        session.entityCache.spawnEntity(entity)
        // Exactly one equipment packet, from spawnEntity resending the stored item.
        val equipment = session.upstreamPackets().filterIsInstance<MobEquipmentPacket>().single()
        assertEquals(entity.geyserId, equipment.runtimeEntityId)
        // Item id 2 translates to minecraft:paper here; the mapping keeps the translated item and
        // changes only the transform.
        assertEquals("minecraft:paper", equipment.item.definition.identifier)
        // Kept to show below that a changed transform gets a new pose id.
        val firstPose = entity.bedrockProperties()["scf:pose_id"]

        // Index 9 carries 10, read back as blend_time 0.5. Index 11 is the translation and 12 the
        // scale. Index 13 (Ry90) is the left rotation and 14 (Rz90) the right one.
        translate(
            entity,
            IntEntityMetadata(9, MetadataTypes.INT, 10),
            ObjectEntityMetadata(11, MetadataTypes.VECTOR3, Vector3f.from(1f, 0.5f, 0.25f)),
            ObjectEntityMetadata(12, MetadataTypes.VECTOR3, Vector3f.from(2f, 3f, 4f)),
            ObjectEntityMetadata(13, MetadataTypes.QUATERNION, Quaternionf.fromAngleDegAxis(90f, 0f, 1f, 0f)),
            ObjectEntityMetadata(14, MetadataTypes.QUATERNION, Quaternionf.fromAngleDegAxis(90f, 0f, 0f, 1f)),
        )
        // example.yml: translation 0,0.5,0 + defaultOffset 0,-0.375,0 -> model offset (0, 0.125, 0) (x, z negated),
        // turned by right Rz(90), scaled (2,3,4), turned by left Ry(90) -> (0, 0, 0.25); + translation (1, 0.5, 0.25);
        // Bedrock mirrors z, 16 units per block.
        assertProps(entity, "pos", 16f, 8f, -8f)
        // Equal to the metadata scale, so the example mapping scales by 1 on each axis.
        assertProps(entity, "scale", 2f, 3f, 4f)
        // mirrorX(Ry90 * Rz90) * mirrorZ(mapping Ry180) = Ry(-90) Rz(-90) Ry(180) = ZYX euler (90, 0, 90).
        assertProps(entity, "rot", 90f, 0f, 90f)
        // 10 becomes 0.5, a factor of 1/20.
        assertEquals(0.5f, prop(entity, "blend_time"), TOL)
        val secondPose = entity.bedrockProperties()["scf:pose_id"]
        assertNotEquals(firstPose, secondPose)

        // An unchanged transform keeps its pose.
        translate(entity, ObjectEntityMetadata(11, MetadataTypes.VECTOR3, Vector3f.from(1f, 0.5f, 0.25f)))
        // The pose id follows the transform's value, not each update.
        assertEquals(secondPose, entity.bedrockProperties()["scf:pose_id"])
    }

    @Test
    fun `items no mapping resolves are hidden with hideNonFurniture, else shown at the default offset and logged`() {
        // Each start uses its own subfolder, so the two configurations share no data; this one is
        // the default, which hides unmapped items.
        val hiding = TestGeyser.start(dir.resolve("hide")).connect("Steve", "1")
        val hidden = create(hiding, "item_display", 10)
        hiding.entityCache.spawnEntity(hidden)
        translate(hidden, ObjectEntityMetadata(23, MetadataTypes.ITEM_STACK, ItemStack(1, 1, null)))
        // A stack of id 1 without components has neither a nexo:id nor a mapping. assertSame holds
        // because that branch returns ItemData.AIR itself.
        assertSame(ItemData.AIR, lastItem(hiding))

        // No Nexo id, but its Bedrock item is a mapping's bedrockItem: shown.
        Registries.CUSTOM_ITEMS.get()["nexo:example_chair"] = "geyser_custom:example_chair"
        val modelOnly = ItemStack(2, 1, DataComponents().put(DataComponentTypes.ITEM_MODEL, Key.key("nexo:example_chair")))
        translate(hidden, ObjectEntityMetadata(23, MetadataTypes.ITEM_STACK, modelOnly))
        // Sent at once because the entity is already spawned and valid.
        assertEquals("geyser_custom:example_chair", lastItem(hiding).definition.identifier)

        // Hiding off, a different defaultOffset, and logDisplays on.
        val showing = TestGeyser.start(dir.resolve("show")) { data ->
            Files.writeString(
                data.resolve("config.yml"),
                "hideNonFurniture: false\ndefaultOffset: \"0.25,-0.5,0\"\nsettings:\n  debug:\n    logDisplays: true\n",
            )
        }.connect("Alex", "2")
        val shown = create(showing, "item_display", 11)
        showing.entityCache.spawnEntity(shown)
        val log = GeyserImpl.getInstance().logger.lines()
        translate(
            shown,
            ObjectEntityMetadata(23, MetadataTypes.ITEM_STACK, ItemStack(1, 1, null)),
            ByteEntityMetadata(24, MetadataTypes.BYTE, 8),
        )
        // With no mapping and hiding off, id 1 is shown as translated: minecraft:stone.
        assertEquals("minecraft:stone", lastItem(showing).definition.identifier)
        // Default offset (0.25, -0.5, 0) alone: model x negated, Bedrock z mirrored, 16 units per block.
        assertProps(shown, "pos", -4f, -8f, 0f)
        assertProps(shown, "rot", 0f, 0f, 0f)
        assertProps(shown, "scale", 1f, 1f, 1f)
        // translate already ran this update and cleared resolved, so this second call must add no
        // line, leaving exactly one.
        shown.updateBedrockMetadata()
        val lines = log.filter { it.contains("Display: ") }
        assertEquals(1, lines.size, lines.toString())
        // "null" is the missing nexo:id printed as it is.
        assertTrue(lines[0].endsWith("null -> minecraft:stone, unmapped, display type FIXED"), lines[0])
    }

    @Test
    fun `block_display shows the Bedrock block state and takes the display transform`() {
        val session = TestGeyser.start(dir).connect("Steve", "1")
        // Java block state 1234 maps to Bedrock 5678 for this session.
        session.blockMappings.register(1234, 5678)
        val entity = create(session, "block_display", 10)
        assertEquals("scf:block_display", entity.bedrockIdentifier())
        session.entityCache.spawnEntity(entity)
        translate(
            entity,
            IntEntityMetadata(23, MetadataTypes.BLOCK_STATE, 1234),
            ObjectEntityMetadata(11, MetadataTypes.VECTOR3, Vector3f.from(0f, 1f, 0.5f)),
        )
        // The block state goes into the Bedrock metadata, not into an equipment packet.
        assertEquals(5678, entity.bedrockMetadata()[EntityDataTypes.DISPLAY_BLOCK_STATE])
        // Translation (0,1,0.5) with no default offset applied: (0, 1, -0.5) times 16.
        assertProps(entity, "pos", 0f, 16f, -8f)
    }

    @Test
    fun `the mapping rotation turns under the metadata rotation, its scale multiplies, its offset scales with the metadata`() {
        // A stool mapping with a 90 degree Y rotation, an x offset of 0.5 and a scale of
        // (2,1,0.5).
        val session = TestGeyser.start(dir) { data ->
            Files.createDirectories(data.resolve("mappings"))
            Files.writeString(
                data.resolve("mappings/stool.yml"),
                "stool:\n  bedrockItem: \"geyser_custom:stool\"\n  rotation: \"0,90,0\"\n  translation: \"0.5,0,0\"\n  scale: \"2,1,0.5\"\n",
            )
        }.connect("Steve", "1")
        val entity = create(session, "item_display", 10)
        session.entityCache.spawnEntity(entity)
        translate(
            entity,
            ObjectEntityMetadata(23, MetadataTypes.ITEM_STACK, nexoItem("stool")),
            ObjectEntityMetadata(12, MetadataTypes.VECTOR3, Vector3f.from(2f, 2f, 2f)),
            ObjectEntityMetadata(13, MetadataTypes.QUATERNION, Quaternionf.fromAngleDegAxis(90f, 1f, 0f, 0f)),
        )
        // The shown item is still the translated stack; only the transform comes from the mapping.
        assertEquals("minecraft:paper", lastItem(session).definition.identifier)
        // Metadata scale (2,2,2) times mapping scale (2,1,0.5).
        assertProps(entity, "scale", 4f, 2f, 1f)
        // Offset (0.5, 0, 0) + default (0, -0.375, 0) -> model (-0.5, -0.375, 0), scaled by the metadata scale only
        // (-1, -0.75, 0), turned by Rx(90) -> (-1, 0, -0.75); Bedrock (x, y, -z) * 16.
        assertProps(entity, "pos", -16f, 0f, 12f)
        // Rx(90) * mirrorZ(Ry90) = Rx(90) Ry(-90) = ZYX euler (90, 0, -90); the other order would be gimbal-locked.
        assertProps(entity, "rot", 90f, 0f, -90f)
    }

    /**
     * Builds an unspawned entity through the definition's factory, with a fresh Geyser id from the
     * session counter.
     */
    private fun create(session: GeyserSession, type: String, javaId: Int): Entity {
        val definition = Registries.JAVA_ENTITY_IDENTIFIERS.get()["minecraft:$type"]!!
        val context = EntitySpawnContext(session, definition, javaId, UUID.randomUUID())
            .geyserId(session.entityCache.nextEntityId.incrementAndGet())
        return definition.factory().create(context)
    }

    /** One metadata packet, as Geyser handles it: each entry through the definition, then the Bedrock update. */
    private fun translate(entity: Entity, vararg metadata: EntityMetadata<*, *>) {
        // Finds the definition again by dropping scf: from the Bedrock identifier, which works
        // because the display identifiers keep the Java names.
        val definition = Registries.JAVA_ENTITY_IDENTIFIERS.get()["minecraft:${entity.bedrockIdentifier().removePrefix("scf:")}"]!!
        metadata.forEach { definition.translateMetadata(entity, it) }
        entity.updateBedrockMetadata()
    }

    /**
     * A stack of id 2 whose custom data holds PublicBukkitValues.nexo:id, the path
     * ItemDisplayEntity reads.
     */
    private fun nexoItem(id: String) = ItemStack(
        2, 1, DataComponents().put(
            DataComponentTypes.CUSTOM_DATA,
            NbtMap.builder().putCompound("PublicBukkitValues", NbtMap.builder().putString("nexo:id", id).build()).build(),
        )
    )

    /**
     * Item of the latest equipment packet; throws if none was sent.
     */
    private fun lastItem(session: GeyserSession): ItemData = session.upstreamPackets().filterIsInstance<MobEquipmentPacket>().last().item

    /**
     * Property values are of varying number types, so each is read as a Float.
     */
    private fun prop(entity: Entity, key: String) = (entity.bedrockProperties()["scf:$key"] as Number).toFloat()

    /**
     * Compares the _x, _y and _z properties of one prefix within TOL and reports all three on a
     * failure.
     */
    private fun assertProps(entity: Entity, prefix: String, x: Float, y: Float, z: Float) {
        val actual = listOf("x", "y", "z").map { prop(entity, "${prefix}_$it") }
        listOf(x, y, z).zip(actual).forEach { (e, a) -> assertEquals(e, a, TOL, "$prefix: $actual") }
    }

    private companion object {
        /**
         * Room for float error from the rotation and euler math.
         */
        const val TOL = 1e-3f
    }
}
