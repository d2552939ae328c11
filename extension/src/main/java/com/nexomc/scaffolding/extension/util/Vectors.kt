/*
 * Parses comma-separated text into a Vector3f, using a default value for each missing component.
 */
package com.nexomc.scaffolding.extension.util

import org.cloudburstmc.math.vector.Vector3f

object Vectors {
    fun parse(value: String?, default: Float): Vector3f {
        if (value.isNullOrBlank()) return Vector3f.from(default, default, default)
        // Each part is trimmed; missing or unparsable parts take the default and parts beyond
        // three are ignored, so "1, x" with default 0 gives (1, 0, 0).
        val parts = value.split(",")
        return Vector3f.from(
            parts.parseComponent(default, 0),
            parts.parseComponent(default, 1),
            parts.parseComponent(default, 2)
        )
    }

    private fun List<String>.parseComponent(default: Float, index: Int): Float =
        getOrNull(index)?.trim()?.toFloatOrNull() ?: default
}
