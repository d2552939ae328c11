package com.nexomc.scaffolding.extension.util

import kotlin.math.cbrt
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Maps an sRGB color to the nearest of the 16 dye ordinals.
 */
object DeltaUtils {

    // Minecraft dye colors by ordinal.
    private val DYE_COLORS = arrayOf(
        intArrayOf(0xF9, 0xFF, 0xFE), // white
        intArrayOf(0xF9, 0x80, 0x1D), // orange
        intArrayOf(0xC7, 0x4E, 0xBD), // magenta
        intArrayOf(0x3A, 0xB3, 0xDA), // light blue
        intArrayOf(0xFE, 0xD8, 0x3D), // yellow
        intArrayOf(0x80, 0xC7, 0x1F), // lime
        intArrayOf(0xF3, 0x8B, 0xAA), // pink
        intArrayOf(0x47, 0x4F, 0x52), // gray
        intArrayOf(0x9F, 0x9D, 0x97), // light gray
        intArrayOf(0x16, 0x9C, 0x9C), // cyan
        intArrayOf(0x89, 0x32, 0xB8), // purple
        intArrayOf(0x3C, 0x44, 0xAA), // blue
        intArrayOf(0x83, 0x54, 0x32), // brown
        intArrayOf(0x5E, 0x7C, 0x16), // green
        intArrayOf(0xB0, 0x2E, 0x26), // red
        intArrayOf(0x1D, 0x1D, 0x21), // black
    )

    /**
     * Computed once, in the same ordinal order as DYE_COLORS.
     */
    private val DYE_LABS = DYE_COLORS.map { rgbToLab(it[0], it[1], it[2]) }

    /** The ordinal of the dye color nearest to the sRGB color, by CIE76 delta E in CIELAB (D65). */
    fun nearestDyeColor(r: Int, g: Int, b: Int): Int {
        val lab = rgbToLab(r, g, b)
        // minBy returns the first minimum, so a tie goes to the lower ordinal. Channels are
        // expected in 0..255 and are not clamped.
        return DYE_LABS.indices.minBy { deltaE(lab, DYE_LABS[it]) }
    }

    private fun deltaE(a: DoubleArray, b: DoubleArray): Double =
        sqrt((a[0] - b[0]).pow(2) + (a[1] - b[1]).pow(2) + (a[2] - b[2]).pow(2))

    private fun rgbToLab(r: Int, g: Int, b: Int): DoubleArray {
        val rl = linear(r)
        val gl = linear(g)
        val bl = linear(b)
        // Linear sRGB -> XYZ, normalised by the D65 white point.
        val x = f((0.4124 * rl + 0.3576 * gl + 0.1805 * bl) / 0.95047)
        // The D65 white point has Y = 1, so no division is needed.
        val y = f(0.2126 * rl + 0.7152 * gl + 0.0722 * bl)
        val z = f((0.0193 * rl + 0.1192 * gl + 0.9505 * bl) / 1.08883)
        // L runs from 0 for black to about 100 for white.
        return doubleArrayOf(116 * y - 16, 500 * (x - y), 200 * (y - z))
    }

    private fun linear(channel: Int): Double {
        val c = channel / 255.0
        // sRGB decoding: a linear segment up to 0.04045, then a 2.4 power curve.
        return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /**
     * 216/24389 is (6/29)^3, about 0.008856. Below it the linear segment replaces the cube root.
     */
    private fun f(t: Double): Double = if (t > 216.0 / 24389) cbrt(t) else (24389.0 / 27 * t + 16) / 116
}
