/*
 * Builds the extension's settings from config.yml, lang/messages.yml and every .yml under
 * mappings/, and rereads them all whenever load() runs (the constructor calls it once). load()
 * first writes default files, then reads config into YamlConfig objects and copies values into the
 * read-only fields, falling back to defaults or legacy keys when entries are missing. It finishes
 * by merging the mapping files into furnitureMappings, which resolveFurniture searches. A later
 * call to load() replaces every field, including the whole mappings map.
 */
package com.nexomc.scaffolding.extension.config

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.FileUtils
import com.nexomc.scaffolding.extension.util.GeyserPlatform
import com.nexomc.scaffolding.extension.util.Logs
import com.nexomc.scaffolding.extension.util.Vectors
import org.cloudburstmc.math.vector.Vector3f
import java.io.File
import java.nio.file.Files

/**
 * Loads config.yml and lang/messages.yml from the plugin's data folder, plus all mapping files under mappings/.
 */
class ConfigManager {

    lateinit var config: YamlConfig
        private set
    lateinit var lang: YamlConfig
        private set
    lateinit var furnitureMappings: LinkedHashMap<String, YamlConfig>
        private set

    var hideNonFurniture = true
        private set

    /** Base offset for Display entities, read from `defaultOffset`. */
    var defaultOffset: Vector3f = Vector3f.from(0f, -0.375f, 0f)
        private set

    var logDisplays = false
        private set
    var logMeg = false
        private set
    var logElytra = false
        private set
    /** Debug flag `settings.debug.perPlayerLoadMappings` (default off). */
    var perPlayerLoadMappings = false
        private set

    var syncType = SyncMode.PLUGIN_MESSAGE
        private set
    var syncFolder = ""
        private set
    var syncHttpType = SyncHttpType.PROXY
        private set
    var syncHttpBind = "127.0.0.1:8587"
        private set
    var syncHttpToken = ""
        private set
    var syncAutoReload = false
        private set

    /** Entries of `sync.http.servers`: server id -> configured value */
    var syncHttpServers: Map<String, String> = emptyMap()
        private set
    var syncHttpInterval = 60
        private set
    var syncServer = ""
        private set

    init {
        load()
    }

    fun load() {
        try {
            // Non-proxy installs get config.yml without the `sync:` block.
            FileUtils.createFiles(ScaffoldingExtension.instance, "config.yml") { content ->
                if (GeyserPlatform.isProxy) content else withoutSyncBlock(content)
            }
        } catch (t: Throwable) {
            Logs.warn("Could not create config.yml: ${t.message}")
        }
        config = YamlConfig("config.yml")
        lang = YamlConfig("lang/messages.yml")

        // Defaults to true when the key is absent, so only an explicit false turns this off.
        hideNonFurniture = !config.contains("hideNonFurniture") || config.getBoolean("hideNonFurniture")
        // A missing defaultOffset key falls back to (0, -0.375, 0), the same value as the field
        // initializer.
        defaultOffset = config.getString("defaultOffset")?.let { Vectors.parse(it, 0f) } ?: Vector3f.from(0f, -0.375f, 0f)

        logDisplays = config.getBoolean("settings.debug.logDisplays")
        // Either the long or the short key turns this on.
        logMeg = config.getBoolean("settings.debug.logModelEngine") || config.getBoolean("settings.debug.logMeg")
        logElytra = config.getBoolean("settings.debug.logElytra")
        perPlayerLoadMappings = config.getBoolean("settings.debug.perPlayerLoadMappings")

        // Sync counts as enabled unless sync.enabled is present and false.
        val enabled = !config.contains("sync.enabled") || config.getBoolean("sync.enabled")
        // On a proxy with sync enabled, sync.type is trimmed and matched ignoring case, so "http "
        // gives HTTP. If the type is absent or unknown, the presence of the top-level sync.bind
        // key selects HTTP; otherwise PLUGIN_MESSAGE is used.
        syncType = when {
            !GeyserPlatform.isProxy -> SyncMode.OFF   // sync only runs on the proxy
            !enabled -> SyncMode.OFF
            else -> SyncMode.parse(config.getString("sync.type"))
                ?: if (config.contains("sync.bind")) SyncMode.HTTP else SyncMode.PLUGIN_MESSAGE
        }
        syncHttpType = SyncHttpType.parse(config.getString("sync.http.type")) ?: SyncHttpType.PROXY
        // The nested http key takes precedence over the top-level sync.bind key, which takes
        // precedence over the default.
        syncHttpBind = config.getString("sync.http.bind") ?: config.getString("sync.bind") ?: "127.0.0.1:8587"
        syncHttpToken = config.getString("sync.http.token") ?: config.getString("sync.token") ?: ""
        syncFolder = config.getString("sync.folder")?.trim().orEmpty()
        syncAutoReload = config.getBoolean("sync.autoReload")
        // Values below 5 are raised to 5; for example, 2 becomes 5.
        syncHttpInterval = config.getInt("sync.http.interval", 60).coerceAtLeast(5)

        // Each child of sync.http.servers becomes an id-to-value pair with the value trimmed, and
        // blank values are dropped. If the section is missing, the map is empty.
        syncHttpServers = config.getConfigurationSection("sync.http.servers")?.let { section ->
            section.rootNode.childrenMap().keys.mapNotNull { key ->
                val name = key.toString()
                section.getString(name)?.takeIf { it.isNotBlank() }?.let { name to it.trim() }
            }.toMap()
        } ?: emptyMap()
        syncServer = config.getString("sync.server")?.trim().orEmpty()

        // The example file is written only when the mappings folder does not exist at all, so
        // deleting example.yml from an existing folder does not bring it back.
        if (!Files.exists(ScaffoldingExtension.instance.dataFolder().resolve("mappings")))
            FileUtils.createFiles(ScaffoldingExtension.instance, "mappings/example.yml")
        loadFurnitureMappings()
    }

    private fun loadFurnitureMappings() {
        val merged = linkedMapOf<String, YamlConfig>()
        val mappingsFolder = ScaffoldingExtension.instance.dataFolder().resolve("mappings").toFile()
        // Files are ordered by the part of the file name before the first '-', ignoring case.
        // Later files overwrite ids from earlier ones, so the last file in this order wins a
        // duplicate id. The sort is stable, so "A.yml" and "a-extra.yml" keep their getAllFiles
        // order.
        FileUtils.getAllFiles(mappingsFolder, ".yml")
            .sortedWith(Comparator.comparing({ file: File -> file.nameWithoutExtension.substringBefore('-') }, String.CASE_INSENSITIVE_ORDER))
            .forEach { file ->
                try {
                    // Backslashes become '/', so mapping files in subfolders load through a
                    // relative mappings/ path on every OS.
                    val rel = mappingsFolder.toPath().relativize(file.toPath()).toString().replace('\\', '/')
                    val cfg = YamlConfig("mappings/$rel")
                    for (key in cfg.rootNode.childrenMap().keys) {
                        val nexoId = key.toString()
                        // A top-level key that is not a section is skipped.
                        merged[nexoId] = cfg.getConfigurationSection(nexoId) ?: continue
                    }
                } catch (t: Throwable) {
                    // If a file fails partway through, the ids it already merged stay in the map.
                    Logs.warn("Skipping mapping file ${file.name}: ${t.message}")
                }
            }
        // The map is assigned only after every file is read, so readers never see a partly built
        // map.
        furnitureMappings = merged
    }

    /** Resolve the mapping for a Nexo id or a Bedrock identifier. */
    fun resolveFurniture(nexoId: String, bedrockId: String): YamlConfig? =
        furnitureMappings[nexoId]
            ?: furnitureMappings.values.firstOrNull {
                // An exact Nexo id match comes first. Otherwise the code scans every mapping for a
                // bedrockItem equal to bedrockId, ignoring case, and returns the first match in
                // merge order.
                it.getString("bedrockItem")?.equals(bedrockId, ignoreCase = true) == true
            }

    private companion object {
        /**
         * Strips the top-level `sync:` block (its preceding `#` comment and blank lines and the indented body after it)
         * from raw config text.
         */
        fun withoutSyncBlock(text: String): String {
            val lines = text.lines()
            // Only a line that starts with "sync:" at column 0 counts.
            val keyIdx = lines.indexOfFirst { it.startsWith("sync:") }
            if (keyIdx < 0) return text
            var from = keyIdx
            // The start moves back over '#' lines and then over blank lines. For ["a: 1","","#
            // Sync","sync:","  x: 1","","b: 2"], the start moves from 3 to 1.
            while (from > 0 && lines[from - 1].startsWith("#")) from--
            while (from > 0 && lines[from - 1].isBlank()) from--
            var to = keyIdx + 1
            // The body runs while lines are blank or indented; the blank check keeps first() off
            // empty lines. Trailing blank lines are then given back, so for the example above the
            // result is ["a: 1","","b: 2"].
            while (to < lines.size && (lines[to].isBlank() || lines[to].first().isWhitespace())) to++
            while (to > keyIdx + 1 && lines[to - 1].isBlank()) to--
            return (lines.subList(0, from) + lines.subList(to, lines.size)).joinToString("\n")
        }
    }
}
