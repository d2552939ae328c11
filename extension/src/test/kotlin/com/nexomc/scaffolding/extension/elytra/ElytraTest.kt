/*
 * Tests custom elytra end to end. elytra/variants.json maps item model keys to numbers, and the
 * player property scf:elytra takes the number of the worn chestplate, for the own player and for
 * others alike. The first test seeds one variant and checks the load log and the registered player
 * property. It then cycles vanilla elytra, the custom wings and an empty slot through slot and
 * equipment packets. The second test writes truncated JSON and expects a warning and no property.
 * It then fixes the file, reloads, and expects the value.
 */
package com.nexomc.scaffolding.extension.elytra

import com.nexomc.scaffolding.extension.TestGeyser
import net.kyori.adventure.key.Key
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.api.util.Identifier
import org.geysermc.geyser.entity.type.Entity
import org.geysermc.geyser.entity.type.player.PlayerEntity
import org.geysermc.geyser.inventory.GeyserItemStack
import org.geysermc.geyser.platform.standalone.GeyserStandaloneBootstrap
import org.geysermc.mcprotocollib.protocol.data.game.entity.EquipmentSlot
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.Equipment
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponents
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity.ClientboundSetEquipmentPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class ElytraTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A stack whose only component is the item model key, which is what the variants file is
     * matched against.
     */
    private fun item(model: String) = ItemStack(4, 1, DataComponents().put(DataComponentTypes.ITEM_MODEL, Key.key(model)))
    private fun variants(json: String) = Files.writeString(Files.createDirectories(TestGeyser.dataFolder(dir).resolve("elytra")).resolve("variants.json"), json)
    /**
     * Null while no value has been set.
     */
    private fun Entity.elytra() = bedrockProperties()["scf:elytra"]
    private fun log() = GeyserImpl.getInstance().logger.lines()

    @Test
    fun `a worn custom elytra tags the own and other players, at once after an equipment packet`() {
        val geyser = TestGeyser.start(dir) { variants("""{"variants": {"nexo:wings": 3}}""") }
        assertTrue(log().any { it.endsWith("Loaded 1 custom elytra") })
        assertEquals(listOf("scf:elytra"), geyser.entityProperties().properties(Identifier.of("player")).map { it.identifier().toString() })

        val session = geyser.connect("Steve", "2535")
        val own = session.playerEntity
        val alex = PlayerEntity(session, 7, 70, UUID.randomUUID(), "Alex").also { session.entityCache.spawnEntity(it) }
        session.playerInventory.equipment[EquipmentSlot.CHESTPLATE] = GeyserItemStack.from(item("nexo:wings"))
        alex.setItemInSlot(EquipmentSlot.CHESTPLATE, GeyserItemStack.from(item("nexo:wings")))
        // The equipment here is changed directly, without a packet, so the test allows the longer
        // wait for a periodic sweep to apply it.
        TestGeyser.await(2_000) { own.elytra() == 3 && alex.elytra() == 3 }

        // Just after a sweep: within 200 ms only the equipment packet's own sweep can apply the change.
        for ((worn, id) in listOf(item("minecraft:elytra") to 0, item("nexo:wings") to 3, null to 0)) {
            // Slot 6 of window 0 carries the own player's chestplate; entity 7 is Alex's Java id
            // given above.
            session.downstream.receive(ClientboundContainerSetSlotPacket(0, 6, worn))
            session.downstream.receive(ClientboundSetEquipmentPacket(7, listOf(Equipment(EquipmentSlot.CHESTPLATE, worn))))
            // A null item empties the slot, which must reset the property to 0, not to null.
            TestGeyser.await(200) { own.elytra() == id && alex.elytra() == id }
        }
    }

    @Test
    fun `a malformed variants_json leaves the wings off until reload reads a fixed one`() {
        val geyser = TestGeyser.start(dir) { variants("""{"variants": {"nexo:wings": """) }
        assertTrue(log().any { it.startsWith("WARN") && it.contains("variants.json") })
        val session = geyser.connect("Steve", "2535")
        session.downstream.receive(ClientboundContainerSetSlotPacket(0, 6, item("nexo:wings")))
        // Nothing should change here, so a fixed wait is used instead of await, giving a change
        // time to appear before asserting its absence.
        Thread.sleep(700)
        assertNull(session.playerEntity.elytra())

        // The wings are already worn, so after reload the value 5 must appear without any new
        // packet.
        variants("""{"variants": {"nexo:wings": 5}}""")
        geyser.runCommand(GeyserStandaloneBootstrap.CONSOLE, "scaffoldingextension reload")
        TestGeyser.await(2_000) { session.playerEntity.elytra() == 5 }
    }
}
