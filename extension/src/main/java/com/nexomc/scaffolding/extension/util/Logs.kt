/*
 * Forwards messages to Geyser's logger, each with a "Scaffolding |" tag and a colour per level.
 * The colour style is picked once from the platform type: Spigot gets a hex gradient tag,
 * Standalone gets legacy § codes, and others get plain text. Since colours and tag are lazy, the
 * Geyser instance must exist before the first log call. paint returns an empty string when colours
 * are off, so no codes leak into plain output.
 */
package com.nexomc.scaffolding.extension.util

import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.GeyserLogger
import org.geysermc.geyser.api.util.PlatformType

object Logs {

    private enum class Colours { HEX, LEGACY, NONE }

    /**
     * This is resolved on first use and never rechecked afterwards.
     */
    private val colours by lazy {
        val type = GeyserImpl.getInstance().platformType()
        when (type) {
            PlatformType.SPIGOT -> Colours.HEX
            PlatformType.STANDALONE -> Colours.LEGACY
            else -> Colours.NONE
        }
    }

    private val tag by lazy {
        when (colours) {
            Colours.HEX -> "${gradient("Scaffolding", 0x609EC7, 0x5FE3CF)} $DARK_GRAY| "
            Colours.LEGACY -> "${AQUA}Scaffolding $DARK_GRAY| "
            Colours.NONE -> "Scaffolding | "
        }
    }

    /**
     * The logger is fetched from the Geyser instance on every call rather than cached.
     */
    private val logger: GeyserLogger
        get() = GeyserImpl.getInstance().logger

    private const val GRAY = "\u00A77"
    private const val DARK_GRAY = "\u00A78"
    private const val GREEN = "\u00A7a"
    private const val YELLOW = "\u00A7e"
    private const val RED = "\u00A7c"
    private const val AQUA = "\u00A7b"

    fun info(message: String) = logger.info(tag + paint(GRAY) + message)

    /**
     * Two spaces indent detail lines under the preceding message.
     */
    fun detail(message: String) = logger.info(tag + paint(DARK_GRAY) + "  " + message)

    fun success(message: String) = logger.info(tag + paint(GREEN) + message)

    fun warn(message: String) = logger.warning(tag + paint(YELLOW) + message)

    fun error(message: String) = logger.error(tag + paint(RED) + message)

    fun error(message: String, err: Throwable) = logger.error(tag + paint(RED) + message, err)

    fun debug(message: String) = logger.debug(tag + paint(DARK_GRAY) + message)

    /**
     * For example, plural(1, "file") gives "1 file", and plural(0, "file") gives "0 files".
     */
    fun plural(count: Int, singular: String, plural: String = singular + "s"): String =
        "$count ${if (count == 1) singular else plural}"

    private fun paint(code: String) = if (colours == Colours.NONE) "" else code

    // Prefixes each character with a hex colour interpolated between from and to
    private fun gradient(text: String, from: Int, to: Int): String {
        val builder = StringBuilder()
        text.forEachIndexed { index, character ->
            val ratio = if (text.length == 1) 0.0 else index.toDouble() / (text.length - 1)
            builder.append(hex(lerp(from, to, ratio))).append(character)
        }
        return builder.toString()
    }

    private fun lerp(from: Int, to: Int, ratio: Double): Int =
        (lerpChannel(from, to, ratio, 16) shl 16) or
                (lerpChannel(from, to, ratio, 8) shl 8) or
                lerpChannel(from, to, ratio, 0)

    private fun lerpChannel(from: Int, to: Int, ratio: Double, shift: Int): Int {
        // This isolates one 8-bit channel. For red, 0x60 to 0x5F at ratio 0.5 gives 95.5, which is
        // truncated to 95.
        val begin = from shr shift and 0xFF
        val end = to shr shift and 0xFF
        return (begin + (end - begin) * ratio).toInt()
    }

    private fun hex(rgb: Int): String =
        String.format("%06x", rgb).map { "\u00A7$it" }.joinToString("", "\u00A7x")
}
