package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.Logs
import org.geysermc.geyser.GeyserImpl
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.io.path.readLines
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

/**
 * Applies a Nexo Scaffolding asset sync on the Geyser side.
 *
 * A backend sends the complete artifact set of the one backend this Geyser serves, captioned with
 * its fingerprint. The applier records what it deployed in `hash.txt` in the extension's data
 * folder (file format version 6):
 *
 *  - `version=6` - any other version means the file is ignored, so the next sync rewrites
 *    everything.
 *  - `hash=` - the fingerprint of the applied payload (empty when unknown).
 *  - `server=` - the id of the backend that deployed it.
 *  - Remaining lines: the deployed file keys, one per line (packs/<name>, mappings/<file>,
 *    modelengine/<file>, custom_mappings/<file>). A file the previous deploy created that the
 *    current payload no longer carries is deleted; files that aren't listed are never touched.
 *
 * New packs need `geyser reload`, new custom or MegModel mappings a restart - that is reported
 * in the result, not forced.
 *
 * Thread-safe: one coarse lock serializes all operations.
 */
class SyncApplier(private val extension: ScaffoldingExtension) {

    /**
     * Guards every public operation, including reads of hash.txt.
     */
    private val lock = Any()

    /**
     * Resolved on every access rather than cached.
     */
    private val geyserConfig: Path
        get() = GeyserImpl.getInstance().bootstrap.configFolder

    private val stateFile: Path
        get() = extension.dataFolder().resolve(STATE_FILE)

    /**
     * The fingerprint this Geyser currently holds for the backend it serves, keyed by that
     * backend's id - empty when nothing is stored.
     */
    fun fingerprints(): Map<String, String> =
        synchronized(lock) {
            val state = readState() ?: return@synchronized emptyMap()
            // An empty stored hash is reported as no fingerprint at all.
            if (state.fingerprint.isEmpty()) return@synchronized emptyMap()
            mapOf(state.serverId to state.fingerprint)
        }

    /**
     * The id of the backend this Geyser is bound to when that isn't `serverId` - the
     * `syncServer` pin from config.yml, otherwise the backend that deployed last - or null when
     * `serverId` may deploy.
     */
    fun deniedBy(serverId: String): String? =
        synchronized(lock) {
            val pinned = extension.configManager.syncServer.takeIf { it.isNotBlank() }
            if (pinned != null) {
                // A configured pin overrides the last deployer. The comparison ignores case, so
                // pin "Lobby" allows serverId "lobby".
                return@synchronized if (pinned.equals(serverId, ignoreCase = true)) null else pinned
            }
            // With no state, or a blank recorded server, any backend may deploy.
            val owner = readState()?.serverId?.takeIf { it.isNotBlank() } ?: return@synchronized null
            if (owner.equals(serverId, ignoreCase = true)) null else owner
        }

    /**
     * Applies one sync. `payload` carries the files the backend wants present (entry name →
     * bytes); `fingerprint` is stored with the state (null = unknown).
     *
     * Packs only need `geyser reload`; custom and MegModel mappings need a full restart.
     */
    fun apply(
        serverId: String,
        payload: Map<String, ByteArray>,
        fingerprint: String?,
    ): Result =
        synchronized(lock) {
            // Runs before readState so the old layout is gone before the new state is read. It
            // does nothing once the servers folder no longer exists.
            migrateLegacyStore()

            val previous = readState()

            // Insertion order keeps the file keys in hash.txt in payload order.
            val written = LinkedHashSet<String>()
            var applied = 0
            var restart = false
            var reload = false
            var furnitureChanged = false
            val notes = ArrayList<String>()

            // Deploy every file the payload carries, skipping byte-identical ones as a cheap
            // safety net.
            for ((entry, bytes) in payload) {
                // Entries with no target, such as packs.yml, are neither written here nor recorded
                // in hash.txt; packs.yml is handled separately below.
                val target = targetFor(entry) ?: continue
                written += target.key
                target.path.parent.createDirectories()
                // The key was already added to written above, so a byte-identical file still
                // counts as deployed and is not removed as stale below; moving that line after
                // this check would delete unchanged files on the next deploy.
                if (target.path.isRegularFile() && target.path.readBytes().contentEquals(bytes)) continue
                target.path.writeBytes(bytes)
                applied++
                when (target.category) {
                    Category.PACK -> reload = true
                    // Custom and MegModel mappings are only loaded on restart.
                    Category.CUSTOM_MAPPING, Category.MODELENGINE -> restart = true
                    Category.FURNITURE -> furnitureChanged = true
                }
            }

            // Drop the stale remainder: everything the previous payload had that this one no
            // longer carries (unknown keys are skipped defensively).
            var stale = 0
            // Only keys recorded by the previous deploy are candidates. When there is no usable
            // state (first deploy, other format version, bad server id), nothing is deleted on
            // this pass.
            for (key in (previous?.files ?: emptySet()) - written) {
                val target = resolveKey(key) ?: continue
                if (target.path.deleteIfExists()) {
                    stale++
                    when (target.category) {
                        Category.PACK -> reload = true
                        Category.CUSTOM_MAPPING, Category.MODELENGINE -> restart = true
                        Category.FURNITURE -> furnitureChanged = true
                    }
                }
            }

            // Runs before the state is written, and its outcome is not part of hash.txt.
            syncPacksConfig(payload, notes)

            // Remember what this deploy wrote, so the next one can drop what it no longer carries.
            writeState(serverId, fingerprint ?: "", written)

            // Furniture mappings are reloaded live through the config manager.
            if (furnitureChanged) {
                try {
                    extension.configManager.load()
                } catch (t: Throwable) {
                    Logs.warn("Sync: furniture mapping reload failed: ${t.message}")
                }
                // This note is added even when the reload above failed; the failure is only
                // logged.
                notes += "furniture mappings reloaded live"
            }

            if (applied > 0 || stale > 0) {
                Logs.info(
                    "Sync: applied ${Logs.plural(applied, "file")} from '$serverId'" +
                        (if (stale > 0) ", removed $stale stale" else "") +
                        (
                            if (restart) {
                                " - restart Geyser to load the new mappings"
                            } else if (reload) {
                                " - run 'geyser reload'"
                            } else {
                                ""
                            }
                        ),
                )
            }
            // A restart also loads new packs, so reloadNeeded is reported only when no restart is
            // needed.
            Result(applied, stale, restart, reload && !restart, notes.joinToString("; ").ifBlank { null })
        }

    /** Maps a shipped entry name (file name or manifest path) to its target under the file store. */
    private fun targetFor(entry: String): Target? {
        // Only the last segment names the file on disk.
        val name = entry.substringAfterLast('/')
        if (!SAFE_NAME.matches(name)) return null
        // Packs must be top-level names. The other entries must be exactly one directory plus one
        // name: "geyser_mappings/a/b.json" yields name "b.json", does not equal
        // "geyser_mappings/b.json", and is skipped.
        return when {
            '/' !in entry && entry.endsWith(".mcpack") -> Target(Category.PACK, "packs/$name", geyserConfig.resolve("packs").resolve(name))
            entry == "geyser_mappings/$name" -> Target(Category.CUSTOM_MAPPING, "custom_mappings/$name", geyserConfig.resolve("custom_mappings").resolve(name))
            entry == "furniture_mappings/$name" -> Target(Category.FURNITURE, "mappings/$name", extension.dataFolder().resolve("mappings").resolve(name))
            entry == "meg_mappings/$name" -> Target(Category.MODELENGINE, "modelengine/$name", extension.dataFolder().resolve("modelengine").resolve(name))
            else -> null
        }
    }

    /** Maps a recorded manifest key back to its target; unknown or malformed keys resolve to null (skipped). */
    private fun resolveKey(key: String): Target? {
        // With limit 2, "packs/a/b" splits into "packs" and "a/b", and the slash then fails
        // SAFE_NAME.
        val parts = key.split('/', limit = 2)
        if (parts.size != 2) return null
        val (dir, name) = parts
        if (!SAFE_NAME.matches(name)) return null
        return when (dir) {
            "packs" -> Target(Category.PACK, key, geyserConfig.resolve("packs").resolve(name))
            "mappings" -> Target(Category.FURNITURE, key, extension.dataFolder().resolve("mappings").resolve(name))
            "modelengine" -> Target(Category.MODELENGINE, key, extension.dataFolder().resolve("modelengine").resolve(name))
            "custom_mappings" -> Target(Category.CUSTOM_MAPPING, key, geyserConfig.resolve("custom_mappings").resolve(name))
            else -> null
        }
    }

    /**
     * Seeds `packs.yml` (the animated pack opt-out form) when the payload ships one and none
     * exists yet; removes it again once the payload stops shipping it, but only while it still
     * equals the bundled default.
     */
    private fun syncPacksConfig(
        payload: Map<String, ByteArray>,
        notes: MutableList<String>,
    ) {
        val template = payload["packs.yml"]
        val packsYml = extension.dataFolder().resolve("packs.yml")
        // A lambda, so the bundled resource is read only in the delete branch.
        val bundledTemplate = { javaClass.classLoader.getResourceAsStream("defaults/packs.yml")?.use { it.readBytes() } }
        when {
            // Shipped and missing → seed it.
            template != null && !packsYml.exists() -> {
                packsYml.writeBytes(template)
                notes += "created packs.yml for the animated pack opt-out form"
                // Reload failures are ignored; packs.yml has been written either way.
                runCatching { extension.optionalPacks.load() }
            }
            // Not shipped, but the file is still the untouched bundled default → drop it.
            // A customized packs.yml survives.
            template == null && packsYml.isRegularFile() -> {
                val reference = bundledTemplate()
                // Without the bundled resource to compare against, packs.yml is never deleted.
                if (reference != null && packsYml.readBytes().contentEquals(reference)) {
                    Files.delete(packsYml)
                    notes += "removed the untouched packs.yml, no animated pack anymore"
                    runCatching { extension.optionalPacks.load() }
                }
            }
            else -> Unit // shipped and present (idempotent re-deploy), or not shipped and not ours
        }
    }

    /** Reads `hash.txt`; null when missing, unreadable, written by another format version, or with an invalid server id. */
    private fun readState(): State? {
        val file = stateFile
        if (!file.isRegularFile()) return null
        val lines = runCatching { file.readLines() }.getOrNull() ?: return null
        val header = HashMap<String, String>()
        val files = LinkedHashSet<String>()
        // Lines are trimmed and blank lines are dropped, so stray whitespace never becomes part of
        // a key.
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
            val eq = line.split('=', limit = 2)
            // Only the three header keys are headers. A file key that contains '=' stays a file
            // key.
            if (eq.size == 2 && eq[0] in HEADER_KEYS) {
                header[eq[0]] = eq[1].trim()
            } else {
                files += line
            }
        }
        // Changing APPLIER_VERSION makes every existing hash.txt unreadable. The next deploy then
        // starts without a previous file list.
        if (header["version"] != APPLIER_VERSION) return null
        // A missing or malformed server id discards the whole state, including its file list.
        val serverId = header["server"].orEmpty().takeIf { SAFE_ID.matches(it) } ?: return null
        return State(serverId = serverId, fingerprint = header["hash"].orEmpty(), files = files)
    }

    /** Writes `hash.txt`; on failure the next deploy re-sends everything. */
    private fun writeState(
        serverId: String,
        fingerprint: String,
        files: Set<String>,
    ) {
        val out = buildString {
            append("version=").append(APPLIER_VERSION).append('\n')
            append("hash=").append(fingerprint).append('\n')
            append("server=").append(serverId).append('\n')
            files.forEach { append(it).append('\n') }
        }
        try {
            stateFile.writeText(out)
        } catch (t: Throwable) {
            Logs.warn("Sync: couldn't write $STATE_FILE, the next deploy will re-send everything: ${t.message}")
        }
    }

    /**
     * One-time cleanup of the old multi-backend layout: for every legacy
     * `servers/<id>/deployed.txt` store, deletes the files it lists and wipes that server's
     * furniture and MegModels namespaces; then removes the old merged-blocks file from Geyser's
     * custom_mappings and finally the legacy store itself.
     */
    private fun migrateLegacyStore() {
        val root = extension.dataFolder().resolve("servers")
        if (root.isDirectory()) {
            var removed = 0
            try {
                Files.list(root).use { stores ->
                    stores.filter { it.isDirectory() }.toList().forEach { store ->
                        val serverId = store.fileName.toString()
                        val deployed = store.resolve("deployed.txt")
                        // A missing or unreadable deployed.txt counts as an empty list; the
                        // namespaces below are still wiped.
                        for (key in (if (deployed.isRegularFile()) runCatching { deployed.readLines() }.getOrNull() else null).orEmpty()
                                .map { it.trim() }.filter { it.isNotEmpty() }) {
                            val parts = key.split('/', limit = 2)
                            if (parts.size != 2) continue
                            val (dir, name) = parts
                            if (!SAFE_NAME.matches(name)) continue
                            val old = when (dir) {
                                "furniture" -> extension.dataFolder().resolve("mappings/servers").resolve(serverId).resolve(name)
                                "meg" -> extension.dataFolder().resolve("modelengine").resolve(serverId).resolve(name)
                                "packs" -> geyserConfig.resolve("packs").resolve(name)
                                "custom_mappings" -> geyserConfig.resolve("custom_mappings").resolve(name)
                                else -> null
                            } ?: continue
                            if (old.deleteIfExists()) removed++
                        }
                        // the per-server furniture/MegModels namespaces are fully owned -
                        // wiping them prunes the last traces of the multi-backend layout
                        deleteRecursively(extension.dataFolder().resolve("mappings/servers").resolve(serverId))
                        deleteRecursively(extension.dataFolder().resolve("modelengine").resolve(serverId))
                    }
                }
                if (geyserConfig.resolve("custom_mappings").resolve(MERGED_BLOCKS_FILE).deleteIfExists()) {
                    removed++
                }
                // Per-server subfolders are gone by now, so this removes the now-empty parent.
                deleteRecursively(extension.dataFolder().resolve("mappings/servers"))
                deleteRecursively(root)
            } catch (t: Throwable) {
                Logs.warn("Sync: couldn't fully clean up the old multi-backend layout: ${t.message}")
            }
            // Logged whenever the old folder existed, even after a partial failure or with zero
            // files removed.
            Logs.info(
                "Sync: removed ${Logs.plural(removed, "file")} from the old multi-backend layout - this Geyser now serves one " +
                    "backend, deployed under the conversion's own file names",
            )
        }
    }

    private fun deleteRecursively(path: Path) {
        if (!path.exists()) return
        try {
            Files.walk(path).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach { it.deleteIfExists() }
            }
        } catch (t: Throwable) {
            Logs.warn("Sync: couldn't remove $path: ${t.message}")
        }
    }

    private enum class Category { PACK, CUSTOM_MAPPING, FURNITURE, MODELENGINE }

    /** A resolved apply-file: its category, its `hash.txt` key, and the on-disk path. */
    private class Target(val category: Category, val key: String, val path: Path)

    /** The outcome of one sync. */
    data class Result(
        val applied: Int,
        val stale: Int,
        val restartNeeded: Boolean,
        val reloadNeeded: Boolean,
        val message: String?,
    )

    private class State(val serverId: String, val fingerprint: String, val files: Set<String>)

    companion object {
        private const val STATE_FILE = "hash.txt"

        // Header keys of hash.txt; any other line is a file key.
        private val HEADER_KEYS = setOf("version", "hash", "server")
        private const val APPLIER_VERSION = "6"

        private const val MERGED_BLOCKS_FILE = "scaffolding_synced_blocks.json"

        // Valid shape of a backend sync id.
        val SAFE_ID = Regex("[a-zA-Z0-9_.-]{1,64}")

        // A single on-disk file name (or manifest path segment) - no separators, no traversal.
        private val SAFE_NAME = Regex("[a-zA-Z0-9_.() -]{1,128}")
    }
}
