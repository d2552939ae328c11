package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.Logs
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.geysermc.geyser.GeyserImpl

/**
 * Hands one server's slice of `geyser.yml`, `packs/` and `adjusted/` to its applier. Shared by [SyncServer]
 * (a backend upload) and [SyncFolder] (a backend's own output), so a folder hand-off
 * obeys the same one-owner rule and produces the same file tree as a push.
 */
internal object SyncIngest {

    /** Upper bound for a conversion bundle -- far above any real pack, well under a DoS. */
    const val MAX_BODY: Long = 512L shl 20

    // One bundle only ever holds a handful of pack files; this just bounds what a malformed/hostile upload can expand to.
    private const val MAX_ENTRIES = 10_000

    /** What happened to a bundle. */
    sealed interface Outcome {
        /**
         * Exactly one of these is produced per apply call.
         */
        data class Applied(val result: SyncApplier.Result) : Outcome
        data class Denied(val owner: String) : Outcome
        data class Failed(val reason: String) : Outcome
    }

    /**
     * Applies [zip] as [serverId]'s slice. Never throws: a bad bundle is a [Outcome.Failed],
     * never a reason to take the webhook (or the folder watcher, or the server) down.
     */
    fun apply(applier: SyncApplier, serverId: String, zip: ByteArray, fingerprint: String?): Outcome {
        // Order: id check, ownership, unzip, empty check, apply. Each step returns on failure, so
        // later steps never see a rejected bundle.
        if (!SyncApplier.SAFE_ID.matches(serverId)) return Outcome.Failed("invalid serverId '$serverId'")
        // Ownership is checked before unzipping, so a denied bundle costs no expansion.
        applier.deniedBy(serverId)?.let { return Outcome.Denied(it) }
        val payload = runCatching { unzip(zip) }
            .getOrElse { return Outcome.Failed("unreadable zip: ${it.message}") }
        // A zip with no entries, or only directories, counts as empty.
        if (payload.isEmpty()) return Outcome.Failed("empty bundle")
        // runCatching catches any Throwable, so even an Error from the applier becomes Failed.
        return runCatching { Outcome.Applied(applier.apply(serverId, payload, fingerprint)) }
            .getOrElse { Outcome.Failed("could not apply: ${it.message}") }
    }

    /** Writes [outcome] to the server's log. [source] is where the bundle came from (the request path, or a store's location) so the owner can find the backend that has to change. */
    fun finish(serverId: String, source: String, outcome: Outcome) {
        when (outcome) {
            is Outcome.Applied -> autoReload(outcome.result)
            is Outcome.Denied -> Logs.warn(
                "Sync: refused '$serverId' from $source - this Geyser serves '${outcome.owner}'. " +
                    "Point that backend here, set sync.server, or delete hash.txt to hand it over"
            )
            is Outcome.Failed -> Logs.warn("Sync: bundle from $source failed: ${outcome.reason}")
        }
    }

    /**
     * Stays true from scheduling until the timer fires. Bundles landing in that 5 s window fold
     * into one reload.
     */
    private val reloadPending = AtomicBoolean(false)

    private fun autoReload(result: SyncApplier.Result) {
        // restartNeeded takes precedence: a reload is never scheduled when a restart is required.
        if (!result.reloadNeeded || result.restartNeeded) return // nothing changed, or needs a restart
        // If the config can't be read, auto-reload is treated as off.
        if (!runCatching { ScaffoldingExtension.instance.configManager.syncAutoReload }.getOrDefault(false)) return
        // Guard so a burst of uploads doesn't reload once per bundle.
        if (!reloadPending.compareAndSet(false, true)) return
        Logs.info("Sync: pack changed - reloading Geyser in 5s (sync.autoReload), Bedrock players will be disconnected and can rejoin")
        // The flag is cleared before the reload starts, so a bundle arriving during the reload
        // schedules another one.
        reloadTimer.schedule({
            reloadPending.set(false)
            // Run it off the timer thread.
            Thread({
                runCatching { GeyserImpl.getInstance().reloadGeyser() }
                    .onFailure { Logs.error("Sync: the automatic Geyser reload failed - run 'geyser reload' yourself", it) }
            }, "scaffolding-sync-reload").start()
        }, 5, TimeUnit.SECONDS)
    }

    private val reloadTimer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "scaffolding-sync-reload-timer").apply { isDaemon = true } }

    /** Expands [bytes] as a zip into path -> content (directories skipped), at most [MAX_BODY] bytes in total. */
    fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        // Keeps zip order. A repeated name replaces the earlier content, but both still count
        // toward the total.
        val out = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Entries past MAX_ENTRIES are skipped unread rather than failing the bundle.
                if (!entry.isDirectory && out.size < MAX_ENTRIES) {
                    // Passes the remaining budget. For example, after 500 MiB has been read, the
                    // next entry may expand to at most 12 MiB.
                    val content = readEntry(zip, MAX_BODY - total)
                    total += content.size
                    out[entry.name] = content
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        return out
    }

    private fun readEntry(zip: ZipInputStream, budget: Long): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val n = zip.read(chunk)
            if (n < 0) break
            // Checked before writing, so the buffer never grows past the budget.
            if (buffer.size().toLong() + n > budget) throw IOException("bundle expands past the ${MAX_BODY shr 20} MiB limit")
            buffer.write(chunk, 0, n)
        }
        return buffer.toByteArray()
    }
}
