/*
 * Fixtures for the sync tests: a four-entry bundle and a zip of it, the config.yml sync block, and
 * builders for scaffolding:hello and scaffolding:sync frames. Every sync frame starts with version
 * byte 1 and a type byte. The builders here make types 1 (offer), 2 (begin) and 3 (chunk). frames
 * decodes what the extension sent back, which the tests read as types 6 to 9.
 */
package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.TestGeyser
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Bundles, config and plugin-message frames for the sync tests. */
object SyncKit {
    /**
     * A linked map keeps entry order, which the zip, the applier and the hash.txt lines then
     * follow.
     */
    val FILES = linkedMapOf(
        "pack.mcpack" to "pack".toByteArray(),
        "geyser_mappings/x.json" to "{}".toByteArray(),
        "furniture_mappings/x.yml" to "chair:\n  bedrockItem: scf:chair\n".toByteArray(),
        "meg_mappings/models.json" to "{\"models\":{}}".toByteArray(),
    )

    /**
     * use closes the ZipOutputStream, writing the archive's trailing directory, before toByteArray
     * reads the buffer; reading earlier would yield a truncated archive.
     */
    fun zip(files: Map<String, ByteArray> = FILES): ByteArray = ByteArrayOutputStream().also { raw ->
        ZipOutputStream(raw).use { zip -> files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
    }.toByteArray()

    /**
     * Lowercase hex, 64 characters for the 32-byte digest.
     */
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Port 0 lets the OS choose a free loopback port, and the socket is closed so the extension
     * can bind it.
     */
    fun freePort() = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** config.yml text with [sync] (indented YAML) as its sync: block. */
    fun config(sync: String) = "sync:\n" + sync.trimIndent().prependIndent("  ") + "\n"

    /**
     * Returns a setup callback that writes config.yml before the extension starts.
     */
    fun seed(sync: String): (Path) -> Unit = { data -> Files.writeString(data.resolve("config.yml"), config(sync)) }

    /**
     * An empty string when hash.txt is absent, which tests compare against "".
     */
    fun hash(dir: Path): String = TestGeyser.dataFolder(dir).resolve("hash.txt").let { if (Files.exists(it)) Files.readString(it) else "" }

    /**
     * The empty last field says the backend holds no glyph table.
     */
    fun hello(serverId: String) = TestGeyser.payload("scaffolding:hello", TestGeyser.frame { writeUTF(serverId); writeUTF("1.0"); writeUTF("") })

    fun sync(body: java.io.DataOutputStream.() -> Unit) = TestGeyser.payload("scaffolding:sync", TestGeyser.frame { writeByte(1); body() })

    /**
     * Fields: transfer id, server id, fingerprint, chunk count, total byte size and SHA-256 hex.
     */
    fun begin(id: String, serverId: String, fp: String, chunks: Int, bytes: Int, sha: String) =
        sync { writeByte(2); writeUTF(id); writeUTF(serverId); writeUTF(fp); writeInt(chunks); writeInt(bytes); writeUTF(sha) }

    /**
     * Each chunk carries its index and its length before the bytes.
     */
    fun chunk(id: String, index: Int, data: ByteArray) = sync { writeByte(3); writeUTF(id); writeInt(index); writeInt(data.size); write(data) }

    /**
     * force asks for a transfer even when the fingerprint is already held.
     */
    fun offer(serverId: String, fp: String, force: Boolean) = sync { writeByte(1); writeUTF(serverId); writeUTF(fp); writeBoolean(force) }

    /** Waits until the payload tap listens on [session] (a login brings the channel registration). */
    fun attached(session: GeyserSession) = TestGeyser.await {
        // A login is received on every poll until the tap answers with a registration.
        session.downstream.receive(ClientboundLoginPacket(1))
        session.downstream.sent().isNotEmpty()
    }

    /**
     * body is positioned just past the type byte.
     */
    class Frame(val type: Int, val body: DataInputStream)

    /** The scaffolding:sync frames the extension sent to the backend, past the version byte. */
    fun frames(session: GeyserSession): List<Frame> = session.downstream.sent()
        .filterIsInstance<ServerboundCustomPayloadPacket>().filter { it.channel.asString() == "scaffolding:sync" }
        .map { DataInputStream(ByteArrayInputStream(it.data)).run { check(readByte().toInt() == 1); Frame(readByte().toInt(), this) } }
}
