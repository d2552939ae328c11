package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.util.Logs
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64

/**
 * The glyph table (`glyphs.json` in the data folder) pushed to a backend over `scaffolding:hello`
 * unless the backend already has it, i.e. reports its fingerprint.
 */
class GlyphTableStore(private val dataFolder: Path) {

    /**
     * The fingerprint is 12 SHA-256 bytes in Base64: 16 characters, no padding. It is computed
     * once per load.
     */
    private class Table(val serverId: String?, val bytes: ByteArray) {
        /** Base64 of the first 12 bytes of the table's SHA-256. */
        val fingerprint: String = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes).copyOf(12))
    }

    /**
     * Volatile because load may swap the table while messageFor runs. messageFor reads it once
     * into `current`.
     */
    @Volatile
    private var table: Table? = null

    /** Reads `glyphs.json` for the backend [serverId] (null: any backend); no or an unreadable file leaves no table. */
    fun load(serverId: String?) {
        val file = dataFolder.resolve("glyphs.json")
        // A missing or unreadable file clears any table loaded before.
        table = if (!Files.exists(file)) null else runCatching { Table(serverId, Files.readAllBytes(file)) }.getOrElse {
            Logs.warn("Could not read glyphs.json: ${it.message}")
            null
        }
        table?.let { Logs.info("Loaded the glyph table (${it.bytes.size} bytes)") }
    }

    /** The hello to push to [serverId], or null when there is no table for it or [prefix] already matches it. */
    fun messageFor(serverId: String, prefix: String): ByteArray? {
        val current = table ?: return null
        // A table tied to a server only matches that id, ignoring case. A null serverId matches
        // every backend.
        if (current.serverId != null && !current.serverId.equals(serverId, ignoreCase = true)) return null
        // The backend already reported this fingerprint, so nothing is sent.
        if (prefix == current.fingerprint) return null
        // Body layout: fingerprint (UTF), table length (int), then the raw table bytes.
        return ByteArrayOutputStream().also { raw -> DataOutputStream(raw).use {
            it.writeUTF(current.fingerprint)
            it.writeInt(current.bytes.size)
            it.write(current.bytes)
        } }.toByteArray()
    }
}
