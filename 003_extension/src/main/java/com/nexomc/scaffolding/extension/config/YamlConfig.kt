/*
 * Wraps a Configurate YAML node tree loaded from a file in the extension's data folder and answers
 * lookups by dot-separated paths. The public constructor loads the file through the companion's
 * load. Sections returned by getConfigurationSection keep the same file name but wrap a child
 * node. Every getter resolves its path through toSplitRoot and treats virtual, absent nodes as
 * missing.
 */
package com.nexomc.scaffolding.extension.config

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.yaml.YamlConfigurationLoader
import com.nexomc.scaffolding.extension.util.FileUtils
import java.nio.file.Path

internal class YamlConfig private constructor(
    private val configFile: String,
    private val configurationNode: CommentedConfigurationNode
) {
    private val extension = ScaffoldingExtension.instance
    private val dataDirectory: Path = extension.dataFolder()

    constructor(configFile: String) : this(configFile, load(configFile))

    /**
     * Returns null when the resolved node is virtual, so callers can tell missing keys apart from
     * present ones.
     */
    private fun getInternal(path: String): CommentedConfigurationNode? =
        toSplitRoot(path, configurationNode).takeIf { !it.virtual() }

    // Resolves a dot-separated path (optionally with a leading dot) relative to the given node
    private fun toSplitRoot(path: String?, node: CommentedConfigurationNode): CommentedConfigurationNode {
        if (path == null) return node
        // Example: ".a.b" becomes "a.b", which splits into keys "a" and "b" and resolves to
        // node("a", "b").
        val trimmed = if (path.startsWith(".")) path.substring(1) else path
        val keys: Array<out Any?> = if (trimmed.contains(".")) {
            trimmed.split(".").toTypedArray()
        } else {
            arrayOf<Any?>(trimmed)
        }
        return node.node(*keys)
    }

    fun getConfigurationSection(path: String): YamlConfig? =
        getInternal(path)?.takeIf { !it.virtual() }?.let { YamlConfig(configFile, it) }

    fun getString(path: String): String? = getInternal(path)?.getString()

    /**
     * A path that resolves to no node reads as false.
     */
    fun getBoolean(path: String): Boolean = getInternal(path)?.getBoolean() ?: false

    fun contains(path: String): Boolean = getInternal(path) != null

    fun getRootNode(): CommentedConfigurationNode = configurationNode

    companion object {
        private fun load(fileName: String): CommentedConfigurationNode {
            val extension = ScaffoldingExtension.instance

            // A failure to create the file is only logged, and loading still goes ahead.
            runCatching { FileUtils.createFiles(extension, fileName) }.onFailure {
                extension.logger().warning("Could not create $fileName: ${it.message}")
            }

            val config = extension.dataFolder().resolve(fileName)

            return try {
                YamlConfigurationLoader.builder()
                    .path(config)
                    .build()
                    .load()
            } catch (err: Exception) {
                extension.logger().warning("$fileName is invalid and will be ignored (using defaults): ${err.message}")
                // An unreadable or malformed file yields an empty root, so every lookup then
                // reports missing.
                CommentedConfigurationNode.root()
            }
        }
    }
}
