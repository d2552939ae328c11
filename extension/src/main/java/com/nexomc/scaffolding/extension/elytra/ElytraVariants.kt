package com.nexomc.scaffolding.extension.elytra

import com.google.gson.JsonParser
import com.nexomc.scaffolding.extension.util.Logs
import java.io.File
import java.nio.file.Path

/**
 * Maps the item models of custom elytra to their variant index.
 */
class ElytraVariants private constructor(
  private val variants: Map<String, Int>,
) {
  fun isEmpty(): Boolean = variants.isEmpty()

  /**
   * Counts distinct indices, since several item models may share one variant.
   */
  val size: Int get() = variants.values.distinct().size

  /** 0 is vanilla elytra model. */
  fun forModel(itemModel: String?): Int {
    // A null or unknown model gives VANILLA.
    return itemModel?.let { variants[it] } ?: VANILLA
  }

  companion object {
    const val VANILLA = 0
    val EMPTY = ElytraVariants(emptyMap())

    /**
     * Reads the variants manifest from the given folder; returns [EMPTY] when it is missing or unreadable.
     */
    fun load(folder: Path): ElytraVariants {
      val manifest = File(folder.toFile(), "variants.json").takeIf { it.isFile }
        ?: return EMPTY
      // A malformed file produces a warning and EMPTY, not an exception; this also covers
      // non-integer values and a non-object "variants" entry.
      val variants = runCatching { parse(manifest.readText()) }.getOrElse {
        Logs.warn("Custom elytra: could not read variants.json (${it.message})")
        return EMPTY
      }
      if (variants.isNotEmpty()) Logs.info("Loaded ${Logs.plural(variants.values.distinct().size, "custom elytra")}")
      return ElytraVariants(variants)
    }

    internal fun parse(json: String): Map<String, Int> {
      val root = JsonParser.parseString(json).asJsonObject
      // A missing "variants" object gives an empty map.
      val variants = root.getAsJsonObject("variants") ?: return emptyMap()
      return variants.entrySet().associate { it.key to it.value.asInt }
    }
  }
}
