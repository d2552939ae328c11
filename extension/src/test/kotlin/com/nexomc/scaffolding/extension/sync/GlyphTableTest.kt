/*
 * Tests the glyph table push on the scaffolding:hello channel. The table's fingerprint is the
 * first 12 bytes of the SHA-256 of glyphs.json, in base64. A hello carries the backend's server id
 * and the fingerprint it already holds. The extension answers with the fingerprint, the byte
 * length and the raw table, but only to the server named in hash.txt, or to any server when there
 * is no hash.txt, and only when the held fingerprint differs.
 */
package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.TestGeyser
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.api.util.PlatformType
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64

class GlyphTableTest {
    @TempDir
    lateinit var dir: Path

    private val glyphs = """{"glyphs":{"heart":""}}""".toByteArray()
    /**
     * 12 bytes encode to exactly 16 base64 characters with no padding, since 12 is a multiple of
     * 3.
     */
    private val fingerprint = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(glyphs).copyOf(12))

    @Test
    fun `backend lobby gets the glyph table on a hello with another prefix`() {
        val geyser = TestGeyser.start(dir) { data ->
            Files.write(data.resolve("glyphs.json"), glyphs)
            // server=lobby binds the table to lobby, so survival is never sent it here.
            Files.writeString(data.resolve("hash.txt"), "version=6\nhash=abc\nserver=lobby\n")
        }
        val session = geyser.connect("Steve", "2535")
        val sent = session.downstream.sent()
        // The tap is attached once it registers its channels on the server's login.
        TestGeyser.await { session.downstream.receive(ClientboundLoginPacket(1)); sent.isNotEmpty() }
        // The frame holds the server id, a version string and the fingerprint the backend already
        // holds, which is empty for none.
        fun hello(server: String, prefix: String) = session.downstream.receive(
            TestGeyser.payload("scaffolding:hello", TestGeyser.frame { writeUTF(server); writeUTF("1.0"); writeUTF(prefix) }))
        // Pushes on scaffolding:hello; the backend sync's own requests (scaffolding:sync) are not this job's.
        fun pushes() = sent.filterIsInstance<ServerboundCustomPayloadPacket>().filter { it.channel.asString() == "scaffolding:hello" }

        hello("lobby", fingerprint)
        hello("survival", "")
        // Lobby already holds this fingerprint and survival is not the owner, so neither gets a
        // push.
        assertEquals(0, pushes().size)

        // Any fingerprint other than the table's own, here "old", brings a push.
        hello("lobby", "old")
        DataInputStream(pushes().single().data.inputStream()).use {
            assertEquals(fingerprint, it.readUTF())
            assertEquals(glyphs.size, it.readInt())
            assertArrayEquals(glyphs, it.readAllBytes())
        }
    }

    @Test
    fun `a table for no backend in particular goes to any backend, no table to none`() {
        // Geyser is started bare, without the extension, so the store is tested on its own with
        // dir as its folder.
        GeyserImpl.start(PlatformType.STANDALONE, dir, false)
        val store = GlyphTableStore(dir)
        store.load(null)
        // Without glyphs.json there is no table, so even an empty prefix gets nothing.
        assertNull(store.messageFor("lobby", ""))
        Files.write(dir.resolve("glyphs.json"), glyphs)
        store.load(null)
        // Without hash.txt no server owns the table, so survival gets it, unless it already holds
        // the same fingerprint.
        assertNotNull(store.messageFor("survival", ""))
        assertNull(store.messageFor("survival", fingerprint))
    }
}
