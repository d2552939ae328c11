/*
 * Encodes and decodes binary messages for a sync channel, each framed as a version byte, then a
 * type byte, then type-specific fields in DataOutputStream format. Decode handles Offer, Begin,
 * Chunk, UpToDate, Unavailable and Cancel, while the builder functions produce Request, Ack,
 * Result and Cancel frames through the shared write helper. Cancel is the one type that is both
 * encoded and decoded.
 */
package com.nexomc.scaffolding.extension.sync

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object SyncMessages {
    const val CHANNEL = "scaffolding:sync"
    const val VERSION = 1
    /**
     * 512 * 1024 * 1024 is 536,870,912 bytes, the upper bound decode accepts for one chunk's
     * declared size.
     */
    const val MAX_BYTES = 512 * 1024 * 1024
    const val MAX_CHUNKS = 100_000

    private const val OFFER = 1
    private const val BEGIN = 2
    private const val CHUNK = 3
    private const val UP_TO_DATE = 4
    private const val UNAVAILABLE = 5
    private const val REQUEST = 6
    private const val ACK = 7
    private const val CANCEL = 8
    private const val RESULT = 9

    sealed interface Message {
        data class Offer(val serverId: String, val fingerprint: String, val force: Boolean): Message
        data class Begin(
            val transferId: String,
            val serverId: String,
            val fingerprint: String,
            val chunks: Int,
            val bytes: Int,
            val sha256: String
        ): Message
        data class Chunk(val transferId: String, val index: Int, val data: ByteArray): Message {
            /**
             * Identity equality means two Chunk instances with the same id, index and bytes are
             * never equal.
             */
            override fun equals(other: Any?): Boolean = this === other
            override fun hashCode(): Int = System.identityHashCode(this)
        }

        data class UpToDate(val transferId: String, val fingerprint: String): Message
        data class Unavailable(val transferId: String, val reason: String): Message
        data class Cancel(val transferId: String, val reason: String): Message
    }

    fun decode(bytes: ByteArray): Message? = runCatching {
        DataInputStream(ByteArrayInputStream(bytes)).run {
            // runCatching and run are inline, so this return exits decode itself with null.
            if (readByte().toInt() != VERSION) return null
            when (readByte().toInt()) {
                OFFER -> Message.Offer(readUTF(), readUTF(), readBoolean())
                BEGIN -> Message.Begin(readUTF(), readUTF(), readUTF(), readInt(), readInt(), readUTF())
                CHUNK -> {
                    val id = readUTF(); val index = readInt(); val size = readInt()
                    // Checking before allocating avoids a huge array for an oversized size, and a
                    // negative size such as -1 is rejected instead of throwing in ByteArray.
                    if (size !in 0..MAX_BYTES) return null
                    // readFully throws EOFException when fewer than size bytes remain, which
                    // runCatching turns into null.
                    Message.Chunk(id, index, ByteArray(size).also(::readFully))
                }
                UP_TO_DATE -> Message.UpToDate(readUTF(), readUTF())
                UNAVAILABLE -> Message.Unavailable(readUTF(), readUTF())
                CANCEL -> Message.Cancel(readUTF(), readUTF())
                else -> null
            }
        }
    }.getOrNull()

    fun request(transferId: String, serverId: String, have: String, force: Boolean): ByteArray = write(REQUEST) {
        it.writeUTF(transferId); it.writeUTF(serverId); it.writeUTF(have); it.writeBoolean(force)
    }
    fun ack(transferId: String, nextIndex: Int): ByteArray = write(ACK) { it.writeUTF(transferId); it.writeInt(nextIndex) }
    fun result(transferId: String, applied: Int, stale: Int, restart: Boolean, reload: Boolean, message: String): ByteArray = write(RESULT) {
        // At most 1,000 chars, each at most 3 bytes in modified UTF-8, stays far below writeUTF's
        // 65,535-byte limit.
        it.writeUTF(transferId); it.writeInt(applied); it.writeInt(stale); it.writeBoolean(restart); it.writeBoolean(reload); it.writeUTF(message.take(1_000))
    }
    fun cancel(transferId: String, reason: String): ByteArray = write(CANCEL) { it.writeUTF(transferId); it.writeUTF(reason) }

    /**
     * Header order must match decode, which reads the version and then the type. use closes and
     * flushes the stream before toByteArray reads the buffer.
     */
    private inline fun write(type: Int, body: (DataOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { raw -> DataOutputStream(raw).use {
            it.writeByte(VERSION)
            it.writeByte(type)
            body(it)
        } }.toByteArray()
}
