/*
 * Exercises the scaffolding:meg channel against one Geyser shared by all tests, started once
 * through PER_CLASS and BeforeAll. Two models.json files are written, one in modelengine and one
 * in modelengine/lobby, so merging and the count-mismatch warning can be checked. Frames are
 * written in the layout ModelEngineMessages.decode reads and are delivered as Java custom
 * payloads. The tests check virtual entities with their data, properties and sub-hitboxes,
 * retargeted hits, cleanup on despawn and on a login packet, unknown models, malformed frames, and
 * the dye chosen in CIELAB.
 */
package com.nexomc.scaffolding.extension.meg

import com.nexomc.scaffolding.extension.TestGeyser
import com.nexomc.scaffolding.extension.util.DeltaUtils
import net.kyori.adventure.key.Key
import org.cloudburstmc.math.vector.Vector3f
import org.cloudburstmc.nbt.NbtType
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes
import org.geysermc.geyser.api.util.Identifier
import org.geysermc.geyser.entity.type.Entity
import org.geysermc.geyser.platform.standalone.GeyserStandaloneBootstrap
import org.geysermc.geyser.registry.Registries
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player.ServerboundAttackPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player.ServerboundInteractPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModelEngineTest {
    private lateinit var geyser: GeyserStandaloneBootstrap
    /**
     * A getter, so each read sees the logger's current lines.
     */
    private val log get() = GeyserImpl.getInstance().logger.lines()

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // resolveSibling places the first models.json in modelengine itself, next to lobby. Its
        // robot has counts 2 and 3, while the lobby robot has 1 and 1.
        geyser = TestGeyser.start(dir) { data ->
            val megDir = Files.createDirectories(data.resolve("modelengine/lobby"))
            Files.writeString(megDir.resolveSibling("models.json"),
                """{"models": {"robot": {"identifier": "scf:robot", "animation_properties": 2, "bone_properties": 3}}}""")
            Files.writeString(megDir.resolve("models.json"), """{"models": {
                "robot": {"identifier": "scf:robot", "animation_properties": 1, "bone_properties": 1},
                "drone": {"identifier": "scf:drone", "animation_properties": 1}}}""")
        }
    }

    /** A Java-server frame on scaffolding:meg. */
    private fun GeyserSession.meg(type: Int, baseId: Int, id: String = "scf:robot", body: DataOutputStream.() -> Unit = {}) =
        downstream.receive(TestGeyser.payload("scaffolding:meg", TestGeyser.frame {
            // Header as decode reads it: version 1, type, base id, identifier, then the body for
            // that type.
            writeByte(1); writeByte(type); writeInt(baseId); writeUTF(id); body()
        }))

    /**
     * Writes each value as a float, in order.
     */
    private fun DataOutputStream.floats(vararg f: Float) = f.forEach { writeFloat(it) }

    /**
     * The stand is scf:robot and its sub-hitboxes are the minecraft:interaction entities.
     */
    private fun GeyserSession.virtual(): List<Entity> =
        entityCache.entities.filter { it.bedrockIdentifier() == "scf:robot" || it.bedrockIdentifier() == "minecraft:interaction" }

    /** Connects a player; returns once the tap is attached, i.e. the client's register gets the missing channels appended. */
    private fun join(name: String): GeyserSession {
        val session = geyser.connect(name, name)
        // Resends the register until a copy goes out with scaffolding:meg and scaffolding:sync
        // appended after the client's channels, NUL-separated.
        TestGeyser.await {
            session.downstream.session.send(
                ServerboundCustomPayloadPacket(Key.key("minecraft:register"), "minecraft:brand\u0000scaffolding:hello".toByteArray()))
            session.downstream.sent().any {
                it is ServerboundCustomPayloadPacket && it.channel.asString() == "minecraft:register" &&
                    String(it.data) == "minecraft:brand\u0000scaffolding:hello\u0000scaffolding:meg\u0000scaffolding:sync"
            }
        }
        return session
    }

    @Test
    fun `meg frames spawn, move and despawn virtual entities, hits are retargeted, a server switch clears them`() {
        val s = join("Steve")
        s.meg(SPAWN, 77)
        // Scale 1.5, tint 0xFF0000FF (opaque blue in ARGB), hitbox 2 by 3.
        s.meg(DATA, 77) { writeFloat(1.5f); writeInt(0xFF0000FF.toInt()); floats(2f, 3f) }
        s.meg(POSITION, 77) { floats(10f, 64f, -5f, 90f, 45f, 0f) }
        // Three pairs, of which one names no property of the model.
        s.meg(PROPERTIES, 77) { writeInt(3); writeUTF("anim1"); writeInt(7); writeUTF("bone2"); writeInt(9); writeUTF("nope"); writeInt(1) }
        // Sub-hitboxes 501 and 502; 502 has a height of 80.
        s.meg(SUB_HITBOXES, 77) { writeInt(2); writeInt(501); floats(11f, 65f, -5f, 1f, 0.5f); writeInt(502); floats(9f, 65f, -5f, 2f, 80f) }

        // Waits for the stand plus two sub-hitboxes, and for the two known properties to be
        // applied.
        TestGeyser.await { s.virtual().size == 3 && s.virtual().any { it.bedrockProperties().size == 2 } }
        val stand = s.virtual().single { it.bedrockIdentifier() == "scf:robot" }
        assertEquals(Vector3f.from(10f, 64f, -5f), stand.position())
        assertEquals(1.5f, stand.dataOverride(GeyserEntityDataTypes.SCALE))
        assertEquals(10.toByte(), stand.dataOverride(GeyserEntityDataTypes.COLOR)) // pure blue -> purple in CIELAB
        assertEquals(2f, stand.dataOverride(GeyserEntityDataTypes.WIDTH))
        assertEquals(3f, stand.dataOverride(GeyserEntityDataTypes.HEIGHT))
        assertEquals(mapOf("scf:anim1" to 7, "scf:bone2" to 9), stand.bedrockProperties()) // "nope" is no property of the model
        val sub501 = s.virtual().single { it.position() == Vector3f.from(11f, 65f, -5f) }
        val sub502 = s.virtual().single { it.position() == Vector3f.from(9f, 65f, -5f) }
        assertEquals(listOf(1f, 0.5f), listOf(sub501.dataOverride(GeyserEntityDataTypes.WIDTH), sub501.dataOverride(GeyserEntityDataTypes.HEIGHT)))
        assertEquals(64f, sub502.dataOverride(GeyserEntityDataTypes.HEIGHT)) // capped

        val out = s.downstream.session
        // Interacting with the stand reaches the server as base id 77, and attacking a sub-hitbox
        // as its id 501. Id 42 belongs to no virtual entity and passes unchanged.
        out.send(ServerboundInteractPacket(stand.entityId))
        out.send(ServerboundAttackPacket(sub501.entityId))
        out.send(ServerboundInteractPacket(42))
        assertEquals(listOf(77, 42), s.downstream.sent().filterIsInstance<ServerboundInteractPacket>().map { it.entityId })
        assertEquals(listOf(501), s.downstream.sent().filterIsInstance<ServerboundAttackPacket>().map { it.entityId })

        // A later position moves the existing stand rather than spawning another.
        s.meg(POSITION, 77) { floats(20f, 70f, 0f, 0f, 0f, 0f) }
        TestGeyser.await { stand.position() == Vector3f.from(20f, 70f, 0f) }

        // Despawn removes the stand and its sub-hitboxes and invalidates both.
        s.meg(DESPAWN, 77)
        TestGeyser.await { s.virtual().isEmpty() }
        assertTrue(!stand.isValid && !sub501.isValid)

        s.meg(SPAWN, 77)
        s.meg(POSITION, 77) { floats(1f, 2f, 3f, 0f, 0f, 0f) }
        s.meg(SUB_HITBOXES, 77) { writeInt(1); writeInt(501); floats(1f, 2f, 3f, 1f, 1f) }
        // The stand plus one sub-hitbox, before the login packet clears them.
        TestGeyser.await { s.virtual().size == 2 }
        s.downstream.receive(ClientboundLoginPacket(1))
        TestGeyser.await { s.virtual().isEmpty() }
    }

    @Test
    fun `a despawn or server switch while the ticker spawns leaves no entity behind`() {
        val s = join("Herobrine")
        // For 1.5 s, each round spawns and places 200 bases, then alternately despawns them all or
        // sends a login packet.
        val end = System.currentTimeMillis() + 1_500
        var round = 0
        while (System.currentTimeMillis() < end) {
            // Bases shift by 1000 per round and repeat every ten rounds: round 0 uses 1000 to
            // 1199, round 1 uses 2000 to 2199, and round 10 reuses round 0's ids.
            val bases = (1_000 until 1_200).map { it + 1_000 * (round % 10) }
            for (base in bases) { s.meg(SPAWN, base); s.meg(POSITION, base) { floats(0f, 0f, 0f, 0f, 0f, 0f) } }
            if (round++ % 2 == 0) bases.forEach { s.meg(DESPAWN, it) } else s.downstream.receive(ClientboundLoginPacket(1))
        }
        // Once every frame is handled, no entity may remain, whatever the spawn timing.
        TestGeyser.await { s.virtual().isEmpty() }
    }

    @Test
    fun `models from every models json are registered once, a model whose counts differ keeps the first and is warned about`() {
        val ids = Registries.BEDROCK_ENTITY_IDENTIFIERS.get().getList("idlist", NbtType.COMPOUND).map { it.getString("id") }
        // Robot is in both files but is registered once.
        assertEquals(1, ids.count { it == "scf:robot" })
        assertEquals(1, ids.count { it == "scf:drone" })
        fun props(id: String) = geyser.entityProperties().properties(Identifier.of(id)).map { it.identifier().toString() }
        // Robot keeps counts 2 and 3 from modelengine/models.json: two anim properties and three
        // bone properties.
        assertEquals(listOf("scf:anim0", "scf:anim1", "scf:bone0", "scf:bone1", "scf:bone2"), props("scf:robot"))
        assertEquals(listOf("scf:anim0"), props("scf:drone"))
        // The warning names the model and the lobby folder.
        assertTrue(log.any { it.startsWith("WARN") && "'robot'" in it && "'lobby'" in it }, log.toString())
    }

    @Test
    fun `a spawn for an unknown model is warned about and spawns nothing`() {
        val s = join("Alex")
        s.meg(SPAWN, 5, "scf:ghost")
        // scf:ghost is in no models.json.
        s.meg(POSITION, 5, "scf:ghost") { floats(0f, 0f, 0f, 0f, 0f, 0f) }
        s.meg(SPAWN, 6)
        s.meg(POSITION, 6) { floats(0f, 0f, 0f, 0f, 0f, 0f) }
        // The wait relies on frames being handled in order: once robot 6 is there, ghost 5 has
        // been handled too.
        TestGeyser.await { s.virtual().isNotEmpty() }
        assertTrue(log.any { it.startsWith("WARN") && "'scf:ghost'" in it }, log.toString())
        // Apart from the player, only the robot exists.
        assertEquals(listOf("scf:robot"), s.entityCache.entities.map { it.bedrockIdentifier() }.filter { it != "minecraft:player" })
    }

    @Test
    fun `malformed frames decode to null`() {
        fun frame(version: Int = 1, type: Int, body: DataOutputStream.() -> Unit = {}) =
            TestGeyser.frame { writeByte(version); writeByte(type); writeInt(1); writeUTF("scf:robot"); body() }
        // Each case cuts a frame short or breaks one check in decode: version, type, missing
        // identifier, short bodies, negative counts.
        val bad = mapOf(
            "empty" to ByteArray(0),
            "version 2" to frame(version = 2, type = SPAWN),
            "type 9" to frame(type = 9),
            "no identifier" to TestGeyser.frame { writeByte(1); writeByte(SPAWN); writeInt(1) },
            "short data" to frame(type = DATA) { writeFloat(1f); writeInt(0) },
            "short position" to frame(type = POSITION) { floats(1f, 2f, 3f, 4f, 5f) },
            "negative properties" to frame(type = PROPERTIES) { writeInt(-1) },
            "short properties" to frame(type = PROPERTIES) { writeInt(2); writeUTF("anim0"); writeInt(1) },
            "negative boxes" to frame(type = SUB_HITBOXES) { writeInt(-1) },
            "huge box count" to frame(type = SUB_HITBOXES) { writeInt(Int.MAX_VALUE); writeInt(1); floats(0f, 0f, 0f, 1f, 1f) },
        )
        // The Int.MAX_VALUE count reads one box and then hits the end of the stream, so it fails
        // without allocating for the count.
        for ((name, bytes) in bad) assertNull(ModelEngineMessages.decode(bytes), name)
    }

    @Test
    fun `nearestDyeColor picks the nearest dye in CIELAB`() {
        val dyes = listOf(0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
            0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA, 0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21)
        // Each dye's own RGB must give its own ordinal; shr 16 yields red, shr 8 and 0xFF green,
        // and and 0xFF blue.
        for ((i, rgb) in dyes.withIndex()) assertEquals(i, DeltaUtils.nearestDyeColor(rgb shr 16, rgb shr 8 and 0xFF, rgb and 0xFF), "dye $i")
        // Where CIELAB and plain RGB distance disagree: red -> orange, blue -> purple, aqua -> cyan.
        assertEquals(1, DeltaUtils.nearestDyeColor(255, 0, 0))
        assertEquals(10, DeltaUtils.nearestDyeColor(0, 0, 255))
        assertEquals(9, DeltaUtils.nearestDyeColor(0, 255, 255))
        // Black goes to the black dye, ordinal 15.
        assertEquals(15, DeltaUtils.nearestDyeColor(0, 0, 0))
    }

    private companion object {
        /**
         * Frame type codes, the same values as those in ModelEngineMessages.
         */
        const val SPAWN = 1
        const val DESPAWN = 2
        const val PROPERTIES = 3
        const val DATA = 4
        const val POSITION = 5
        const val SUB_HITBOXES = 6
    }
}
