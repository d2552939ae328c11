package com.nexomc.scaffolding.extension.meg

import java.io.ByteArrayInputStream
import java.io.DataInputStream

/**
 * Frames on the `scaffolding:meg` channel, in [DataInputStream] encoding:
 *
 * `version (byte, 1) | type (byte) | baseId (int) | identifier (UTF) | body`, where body is by type:
 *  - 1 spawn, 2 despawn: nothing
 *  - 3 properties: count (int), then count times name (UTF), value (int)
 *  - 4 data: scale (float), tintArgb (int), hitboxWidth (float), hitboxHeight (float)
 *  - 5 position: x, y, z, yaw, headYaw, pitch (floats)
 *  - 6 sub-hitboxes: count (int), then count times id (int), x, y, z, width, height (floats)
 *
 * Anything malformed, or an unknown version or type, decodes to `null`.
 */
object ModelEngineMessages {
    /**
     * Protocol version, always the first byte of a frame. A frame starting with any other value
     * decodes to null before anything else is read.
     */
    const val VERSION = 1

    private const val SPAWN = 1
    private const val DESPAWN = 2
    private const val PROPERTIES = 3
    private const val DATA = 4
    private const val POSITION = 5
    private const val SUB_HITBOXES = 6

    data class SubHitbox(val id: Int, val x: Float, val y: Float, val z: Float, val width: Float, val height: Float)

    sealed interface Message {
        data class Spawn(val baseId: Int, val identifier: String): Message
        data class Despawn(val baseId: Int, val identifier: String): Message
        data class Properties(val baseId: Int, val identifier: String, val values: Map<String, Int>): Message
        data class Data(
            val baseId: Int,
            val identifier: String,
            val scale: Float,
            val tintArgb: Int,
            val hitboxWidth: Float,
            val hitboxHeight: Float
        ): Message
        data class Position(
            val baseId: Int,
            val identifier: String,
            val x: Float,
            val y: Float,
            val z: Float,
            val yaw: Float,
            val headYaw: Float,
            val pitch: Float
        ): Message
        data class SubHitboxes(val baseId: Int, val identifier: String, val boxes: List<SubHitbox>): Message
    }

    /**
     * Inside runCatching, a short frame (EOFException) or bad UTF throws, and the whole decode
     * becomes null. The `return null` lines are non-local returns from decode. Bytes left after
     * the body are ignored.
     */
    fun decode(bytes: ByteArray): Message? = runCatching {
        DataInputStream(ByteArrayInputStream(bytes)).run {
            if (readByte().toInt() != VERSION) return null
            val type = readByte().toInt()
            val baseId = readInt()
            val identifier = readUTF()
            when (type) {
                SPAWN -> Message.Spawn(baseId, identifier)
                DESPAWN -> Message.Despawn(baseId, identifier)
                PROPERTIES -> {
                    val count = readInt()
                    // Checked on purpose: `0 until -1` is empty, so a negative count would
                    // otherwise decode as an empty map.
                    if (count < 0) return null
                    // If the same name appears twice, associate keeps the value read last.
                    Message.Properties(baseId, identifier, (0 until count).associate { readUTF() to readInt() })
                }
                // Kotlin evaluates arguments left to right, so the argument order must match the
                // wire order: scale, tintArgb, hitboxWidth, hitboxHeight.
                DATA -> Message.Data(baseId, identifier, readFloat(), readInt(), readFloat(), readFloat())
                POSITION -> Message.Position(baseId, identifier, readFloat(), readFloat(), readFloat(), readFloat(), readFloat(), readFloat())
                SUB_HITBOXES -> {
                    val count = readInt()
                    // Rejected explicitly because repeat with a negative count does nothing and
                    // would yield an empty list.
                    if (count < 0) return null
                    // Built without a preallocated capacity, so a bogus count just runs out of bytes.
                    Message.SubHitboxes(baseId, identifier, buildList {
                        repeat(count) { add(SubHitbox(readInt(), readFloat(), readFloat(), readFloat(), readFloat(), readFloat())) }
                    })
                }
                else -> null
            }
        }
    }.getOrNull()
}
