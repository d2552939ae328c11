/*
 * Reads a YAML file from the extension's data folder into a node tree and answers dotted-path
 * lookups on it. The public constructor first has FileUtils create the file, then loads it. Either
 * failure is only logged, and a failed load leaves an empty root, so the getters return their
 * defaults. Sections wrap a subtree under the same file name, so their paths resolve relative to
 * that subtree.
 */
package com.nexomc.scaffolding.extension.config

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.yaml.YamlConfigurationLoader
import com.nexomc.scaffolding.extension.util.FileUtils
import com.nexomc.scaffolding.extension.util.Logs

import java.nio.file.Path

class YamlConfig private constructor(
    private val configFile: String,
    private val configurationNode: CommentedConfigurationNode
) {
    private val extension = ScaffoldingExtension.getInstance()
    private val dataDirectory: Path = extension.dataFolder()

    constructor(configFile: String): this(configFile, load(configFile))

    /**
     * Asking for a path that is not set yields a virtual node; mapping it to null is what makes
     * missing keys read as absent.
     */
    private fun getInternal(path: String) =
        toSplitRoot(path, configurationNode)
            .takeIf { !it.virtual() }

    private fun toSplitRoot(path: String?, node: CommentedConfigurationNode): CommentedConfigurationNode {
        if (path == null) return node

        // For example ".a.b" becomes ["a", "b"] and "a" stays ["a"]; only one leading dot is
        // removed.
        val pathArray = path.removePrefix(".").let { if (it.contains(".")) it.split(".").toTypedArray() else arrayOf(it) }
        return node.node(*pathArray)
    }

    fun getConfigurationSection(path: String): YamlConfig? {
        return getInternal(path).takeIf { it != null && !it.virtual() }?.let { YamlConfig(configFile, it) }
    }

    fun getString(path: String): String? {
        return getInternal(path)?.string
    }

    fun getBoolean(path: String): Boolean {
        return getInternal(path)?.boolean ?: false
    }

    fun getInt(path: String, fallback: Int): Int {
        // The fallback covers both a missing path and a value that cannot be read as an integer.
        return getInternal(path)?.getInt(fallback) ?: fallback
    }

    fun contains(path: String): Boolean {
        return getInternal(path) != null
    }

    fun getRootNode(): CommentedConfigurationNode {
        return configurationNode
    }

    companion object {
        private fun load(fileName: String): CommentedConfigurationNode {
            val extension = ScaffoldingExtension.getInstance()
            kotlin.runCatching { FileUtils.createFiles(extension, fileName) }.onFailure {
                Logs.warn("Could not create $fileName: ${it.message}")
            }
            val config = extension.dataFolder().resolve(fileName)
            return kotlin.runCatching {
                YamlConfigurationLoader
                    .builder()
                    .path(config)
                    .build()
                    .load()
            }.getOrElse {
                Logs.warn("$fileName is invalid, using defaults: ${it.message}")
                CommentedConfigurationNode.root()
            }
        }
    }
}
