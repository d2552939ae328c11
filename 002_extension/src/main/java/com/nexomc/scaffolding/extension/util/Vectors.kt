/*
 * Parses comma-separated vectors such as "1, 2.5,3", filling blank input, missing components or
 * unparsable components with the fallback.
 */
package com.nexomc.scaffolding.extension.util

import org.cloudburstmc.math.vector.Vector3f

object Vectors {

    fun parse(value: String?, f: Float): Vector3f {
        if (value.isNullOrBlank())
            return Vector3f.from(f, f, f)

        val parts = value.split(",")
        return Vector3f.from(
            parseComponent(parts, f, 0),
            parseComponent(parts, f, 1),
            parseComponent(parts, f, 2)
        )
    }

    /**
     * For example, "2,x" with fallback 1 gives (2, 1, 1); parts after the third are ignored.
     */
    private fun parseComponent(parts: List<String>, fallback: Float, i: Int): Float =
        parts.getOrNull(i)?.trim()?.toFloatOrNull() ?: fallback
}
