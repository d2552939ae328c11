package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.meg.ModelEnginePayloadTap
import com.nexomc.scaffolding.extension.sync.SyncMessages.Message
import com.nexomc.scaffolding.extension.util.GeyserPlatform
import com.nexomc.scaffolding.extension.util.Logs
import org.geysermc.geyser.session.GeyserSession
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Receives a backend's converted output over a player's connection, as plugin messages on `scaffolding:sync`,
 * and applies it. Only active when enabled and when Geyser runs on the proxy.
 *
 * Nothing is sent until a backend greets us ([onHello]) or offers a bundle ([onOffer]).
 */
class PluginMessageSync(private val applier: SyncApplier, private val enabled: Boolean) {

    /** Whether Geyser runs on the proxy. */
    private val proxyGeyser get() = GeyserPlatform.isProxy

    /**
     * Every entry point returns early unless sync is enabled and Geyser runs on the proxy.
     */
    private val active get() = enabled && proxyGeyser

    /**
     * Keyed by the backend's transfer id. Server ids compare case-insensitively, and onBegin
     * evicts any earlier entry for the same server, so each server holds at most one entry.
     */
    private val transfers = ConcurrentHashMap<String, Transfer>()

    /** When each server's bundle was last requested, for the request cooldowns. */
    private val lastRequest = ConcurrentHashMap<String, Long>()

    /** One thread, in order: transfers queue rather than thrash, and a big apply never blocks a read. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "scaffolding-sync-apply").apply { isDaemon = true }
    }

    /**
     * Queued applies that have not started are dropped, and partial transfers are discarded.
     */
    fun close() {
        worker.shutdownNow()
        transfers.clear()
    }

    /** A backend greeted us: request its bundle unless one was requested recently. */
    fun onHello(session: GeyserSession, serverId: String) {
        if (!active) return
        // A relogging player must not mean a fetch each time.
        val sent = lastRequest[serverId]
        // Measured with nanoTime, so wall-clock changes never shorten or stretch the 20 s
        // cooldown.
        if (sent != null && System.nanoTime() - sent < TimeUnit.SECONDS.toNanos(REQUEST_COOLDOWN_SECONDS)) return
        request(session, serverId, force = false)
    }

    /** Drop whatever transfers the disconnected player was carrying. */
    fun onDisconnect(session: GeyserSession) {
        // Compared by identity, so only transfers carried by this exact session object are
        // dropped.
        transfers.entries.removeIf { (_, t) -> t.session === session }
    }

    /** Entry point for a sync plugin message received over [session]. */
    fun handle(session: GeyserSession, data: ByteArray) {
        if (!active) return
        val message = SyncMessages.decode(data) ?: return
        when (message) {
            is Message.Offer -> onOffer(session, message)
            is Message.Begin -> onBegin(session, message)
            is Message.Chunk -> onChunk(session, message)
            is Message.UpToDate -> {
                transfers.remove(message.transferId)
                Logs.debug("Sync: backend confirmed we already have ${message.fingerprint}")
            }
            is Message.Unavailable -> {
                transfers.remove(message.transferId)
                Logs.debug("Sync: backend has nothing to send: ${message.reason}")
            }
            is Message.Cancel -> {
                transfers.remove(message.transferId)
                Logs.debug("Sync: backend cancelled the transfer: ${message.reason}")
            }
        }
    }

    /**
     * A backend advertising its bundle. It is requested unless we already have that fingerprint, a transfer
     * from the same server is running, or (for unforced offers) we asked only moments ago.
     */
    private fun onOffer(session: GeyserSession, offer: Message.Offer) {
        // A forced offer is never skipped here, and an empty fingerprint never matches, so it is
        // always requested.
        val skip = !offer.force && offer.fingerprint.isNotEmpty() &&
            applier.fingerprints()[offer.serverId] == offer.fingerprint
        if (skip) return

        // A running transfer from the same server wins over any offer, forced or not.
        if (transfers.values.any { it.serverId.equals(offer.serverId, true) }) return
        val last = lastRequest[offer.serverId]
        // An unforced offer within 5 s of the last request is dropped. For example, a hello
        // followed at once by an offer sends one request, not two.
        if (!offer.force && last != null && System.nanoTime() - last < TimeUnit.SECONDS.toNanos(PENDING_GRACE_SECONDS)) return
        request(session, offer.serverId, offer.force)
    }

    /** Ask a backend for its bundle, unless a live transfer from the same server is already running. */
    private fun request(session: GeyserSession, serverId: String, force: Boolean) {
        // An id that fails SAFE_ID is never sent or recorded.
        if (!SyncApplier.SAFE_ID.matches(serverId)) return
        // Stalled transfers no longer hold their server's slot.
        transfers.entries.removeIf { (_, t) -> t.stalled }
        if (transfers.values.any { it.serverId.equals(serverId, true) }) return
        val have = applier.fingerprints()[serverId].orEmpty()
        // Stamped before sending, so the cooldown starts even when the send fails.
        lastRequest[serverId] = System.nanoTime()
        val transferId = UUID.randomUUID().toString()
        send(session, SyncMessages.request(transferId, serverId, have, force))
    }

    private fun onBegin(session: GeyserSession, begin: Message.Begin) {
        // Bounds are checked before Transfer pre-sizes its buffer to the announced byte count, so
        // MAX_BYTES caps the allocation.
        if (begin.bytes <= 0 || begin.bytes > SyncMessages.MAX_BYTES || begin.chunks <= 0 || begin.chunks > SyncMessages.MAX_CHUNKS) {
            send(session, SyncMessages.cancel(begin.transferId, "refused a ${begin.bytes} byte transfer"))
            return
        }
        // An unsafe id is ignored silently; no cancel is sent.
        if (!SyncApplier.SAFE_ID.matches(begin.serverId)) return
        // A new transfer replaces any earlier one from the same server.
        transfers.entries.removeIf { (_, t) -> t.serverId.equals(begin.serverId, true) }

        transfers[begin.transferId] = Transfer(
            id = begin.transferId,
            session = session,
            serverId = begin.serverId,
            fingerprint = begin.fingerprint,
            chunks = begin.chunks,
            bytes = begin.bytes,
            sha256 = begin.sha256,
        )
        // Integer KiB, so a 1,500-byte bundle logs as 1.
        Logs.info("Sync: receiving ${begin.bytes / 1024} KiB of converted output from '${begin.serverId}' over ${session.bedrockUsername()}'s connection")
    }

    private fun onChunk(session: GeyserSession, chunk: Message.Chunk) {
        val transfer = transfers[chunk.transferId] ?: return
        // Chunks must arrive numbered 0, 1, 2, …, always equal to the count already received.
        if (chunk.index != transfer.received) {
            // Dropped or reordered: the buffer can't be trusted any more.
            transfers.remove(transfer.id)
            send(session, SyncMessages.cancel(transfer.id, "expected chunk ${transfer.received}, got ${chunk.index}"))
            return
        }
        // The running total may never pass the announced size. A short bundle is not caught here;
        // only the digest check can notice it.
        if (transfer.buffer.size() + chunk.data.size > transfer.bytes) {
            transfers.remove(transfer.id)
            send(session, SyncMessages.cancel(transfer.id, "the transfer overran its announced size"))
            return
        }
        transfer.buffer.write(chunk.data)
        transfer.received++
        transfer.lastChunk = System.nanoTime()
        // The ack carries the count received, which is also the next index expected.
        send(session, SyncMessages.ack(transfer.id, transfer.received))
        if (transfer.received < transfer.chunks) return

        // Removed before the worker runs, so a repeated final chunk finds no transfer.
        transfers.remove(transfer.id)
        val bytes = transfer.buffer.toByteArray()
        // Hashing and applying run on the single worker thread, one bundle at a time.
        worker.execute {
            // The digest is checked before anything is applied.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            // An empty announced digest skips the check. The computed digest is lowercase hex, so
            // the announced one must be too.
            if (transfer.sha256.isNotEmpty() && digest != transfer.sha256) {
                Logs.warn("Sync: the bundle from '${transfer.serverId}' arrived corrupted - it will be retried on the next join")
                return@execute
            }
            finish(session, transfer, bytes)
        }
    }

    /** Hand the received bytes to [SyncIngest] and report the outcome back to the backend. */
    private fun finish(session: GeyserSession, transfer: Transfer, bytes: ByteArray) {
        val outcome = SyncIngest.apply(applier, transfer.serverId, bytes, transfer.fingerprint.takeIf { it.isNotEmpty() })
        SyncIngest.finish(transfer.serverId, "${session.bedrockUsername()}'s connection", outcome)

        // Null for Denied and Failed, so the result reports 0 applied, 0 stale and no restart or
        // reload.
        val result = (outcome as? SyncIngest.Outcome.Applied)?.result
        val status = when (outcome) {
            is SyncIngest.Outcome.Applied -> outcome.result.message ?: ""
            is SyncIngest.Outcome.Denied ->
                "this Geyser serves '${outcome.owner}' - set sync.server there, or delete its hash.txt to hand it over"
            is SyncIngest.Outcome.Failed -> outcome.reason
        }
        send(
            session,
            SyncMessages.result(
                transfer.id,
                result?.applied ?: 0,
                result?.stale ?: 0,
                result?.restartNeeded ?: false,
                result?.reloadNeeded ?: false,
                status,
            ),
        )
    }

    /** Send one sync frame to the backend over the player's connection. */
    private fun send(session: GeyserSession, message: ByteArray) {
        // A failed send is only logged and is never retried.
        if (!ModelEnginePayloadTap.send(session, SyncMessages.CHANNEL, message)) {
            Logs.debug("Sync: couldn't reach the backend over ${session.bedrockUsername()}'s connection")
        }
    }

    private class Transfer(
        val id: String,
        val session: GeyserSession,
        val serverId: String,
        val fingerprint: String,
        val chunks: Int,
        val bytes: Int,
        val sha256: String,
    ) {
        /**
         * Initial capacity is the announced size, already bounded by MAX_BYTES.
         */
        val buffer = ByteArrayOutputStream(bytes)
        var received = 0
        var lastChunk = System.nanoTime()

        /** Whether the session closed or no chunk arrived for [STALL_SECONDS]. */
        val stalled: Boolean
            get() = session.isClosed || System.nanoTime() - lastChunk > TimeUnit.SECONDS.toNanos(STALL_SECONDS)
    }

    private companion object {
        const val REQUEST_COOLDOWN_SECONDS = 20L
        const val PENDING_GRACE_SECONDS = 5L

        /**
         * Applies to both idle time since the last chunk and, before the first chunk, time since
         * Begin.
         */
        const val STALL_SECONDS = 75L
    }
}
