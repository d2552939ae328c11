/*
 * Loads a YAML file from the extension's data folder into a comment-aware node tree, first making
 * sure a default copy of the file exists. Values are then read by dot-separated paths, and nodes
 * that are not present in the file count as missing. Sections wrap a child node in a new instance
 * with the same file name, so reads from a section stay within that subtree.
 */
package com.nexomc.scaffolding.extension.config

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.yaml.YamlConfigurationLoader
import com.nexomc.scaffolding.extension.util.FileUtils
import com.nexomc.scaffolding.extension.util.Logs

/**
 * YAML configuration backed by a [CommentedConfigurationNode], addressed with dot-separated paths.
 **/
class YamlConfig private constructor(
  private val configFile: String,
  private val configurationNode: CommentedConfigurationNode,
) {
  private val extension = ScaffoldingExtension.instance
  private val dataDirectory = extension.dataFolder()

  /**
   * The file is read eagerly, once, when the object is built.
   */
  constructor(configFile: String) : this(
    configFile,
    load(configFile),
  )

  /**
   * Configurate returns virtual nodes for paths absent from the file; mapping them to null lets
   * each getter apply its own default.
   */
  private fun getInternal(path: String): CommentedConfigurationNode? {
    val node = path.toSplitRoot(configurationNode)
    return if (node.virtual()) null else node
  }

  /**
   * For example, ".a.b" becomes keys ["a","b"], and a null path returns the given node unchanged.
   */
  private fun String?.toSplitRoot(node: CommentedConfigurationNode): CommentedConfigurationNode {
    if (this == null) return node
    val trimmed = removePrefix(".")
    val keys = if (trimmed.contains(".")) trimmed.split(".").toTypedArray() else arrayOf(trimmed)
    return node.node(*keys)
  }

  fun getConfigurationSection(path: String): YamlConfig? {
    val sectionNode = getInternal(path)
    return if (sectionNode == null || sectionNode.virtual()) null else YamlConfig(configFile, sectionNode)
  }

  fun getString(path: String): String? {
    val internal = getInternal(path)
    return internal?.string
  }

  fun getBoolean(path: String): Boolean {
    val internal = getInternal(path)
    return internal?.boolean ?: false
  }

  fun getInt(path: String, fallback: Int): Int {
    val internal = getInternal(path)
    // The fallback applies both when the path is absent and through getInt's own default.
    return internal?.getInt(fallback) ?: fallback
  }

  fun contains(path: String): Boolean {
    return getInternal(path) != null
  }

  val rootNode: CommentedConfigurationNode
    get() = configurationNode

  companion object {
    /**
     * Creates the default file, then reads the resulting YAML.
     *
     * A parse failure is logged as a warning and treated as an empty config, so the defaults are used.
     */
    private fun load(fileName: String): CommentedConfigurationNode {
      val extension = ScaffoldingExtension.instance
      // A failure here is only logged, so loading still tries to read whatever file exists.
      runCatching { FileUtils.createFiles(extension, fileName) }.onFailure {
        Logs.warn("Could not create $fileName: ${it.message}")
      }
      val config = extension.dataFolder().resolve(fileName)
      return runCatching {
        YamlConfigurationLoader.builder().path(config).build().load()
      }.getOrElse {
        Logs.warn("$fileName is invalid, using defaults: ${it.message}")
        // An empty root makes every getter return its default.
        CommentedConfigurationNode.root()
      }
    }
  }
}
