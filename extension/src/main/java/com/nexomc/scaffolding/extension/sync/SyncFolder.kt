package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.util.Logs
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The other half of FOLDER sync, for Geysers that can't see the conversion run.
 *
 * Each backend keeps its own store under one shared directory: `<root>/<geyserServerId>/`
 * holds that server's `bundle.zip` plus a `fingerprint.txt` the Scaffolding runner writes
 * beside it. We watch them all, take whichever were written since we last applied, and
 * hand them to the same [SyncApplier] the HTTP push uses -- so a folder hand-off obeys
 * the one-owner rule exactly like a push, and `geyser.yml` lands identically either way.
 */
internal class SyncFolder private constructor(private val applier: SyncApplier, private val root: Path) {

    /**
     * One thread runs both the polls and scanNow, so two applies never overlap. Daemon, so it
     * never keeps the JVM alive.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "scaffolding-sync-dir").apply { isDaemon = true } }

    private fun start() {
        // First scan 2 s after start, then 15 s after each scan finishes. A slow scan delays the
        // next one rather than stacking up behind it.
        scheduler.scheduleWithFixedDelay({ scan() }, 2L, 15L, TimeUnit.SECONDS)
    }

    /**
     * Interrupts a scan in progress and returns the queued tasks that never ran.
     */
    fun stop(): List<Runnable> = scheduler.shutdownNow()

    /** Picks up one store right now instead of waiting for the next poll. */
    fun scanNow(serverId: String) {
        // Queued on the scheduler so it runs in order with the polls.
        scheduler.execute {
            val store = root.resolve(serverId)
            if (Files.isDirectory(store)) runCatching { applyFrom(serverId, store) }
                .onFailure { Logs.warn("Sync: reading $store failed: ${it.message}") }
        }
    }

    private fun scan() {
        if (!Files.isDirectory(root)) return
        runCatching {
            // The stream holds a directory handle, so `use` closes it. The listing is collected
            // before any store is applied.
            Files.list(root).use { stores ->
                stores.filter { Files.isDirectory(it) }.toList().forEach { store ->
                    val serverId = store.fileName.toString()
                    // Directories whose names fail SAFE_ID are skipped silently.
                    if (!SyncApplier.SAFE_ID.matches(serverId)) return@forEach
                    // Failures are caught per store, so one bad store doesn't stop the rest.
                    runCatching { applyFrom(serverId, store) }
                        .onFailure { Logs.warn("Sync: reading $store failed: ${it.message}") }
                }
            }
        }.onFailure { Logs.warn("Sync: couldn't read $root: ${it.message}") }
    }

    private fun applyFrom(serverId: String, store: Path) {
        // If either file is missing, the store is skipped until a later poll.
        val fingerprintFile = store.resolve("fingerprint.txt").takeIf { Files.isRegularFile(it) } ?: return
        val bundle = store.resolve("bundle.zip").takeIf { Files.isRegularFile(it) } ?: return

        val fingerprint = Files.readString(fingerprintFile).trim()
        val appliedFile = store.resolve("applied.txt")
        val applied = appliedFile.takeIf { Files.isRegularFile(it) }?.let { Files.readString(it).trim() }
        // An empty fingerprint never matches, so that bundle is reapplied on every poll and passed
        // on as null.
        if (fingerprint.isNotEmpty() && applied == fingerprint) return // nothing new yet

        // `shr 20` converts bytes to MiB. An oversized bundle is never marked applied, so it warns
        // on every poll.
        if (Files.size(bundle) > SyncIngest.MAX_BODY) { Logs.warn("Sync: $bundle is over the ${SyncIngest.MAX_BODY shr 20} MiB limit"); return }

        Logs.info("Sync: applying the conversion '$serverId' left in $store")
        SyncIngest.finish(serverId, store.toString(), SyncIngest.apply(applier, serverId, Files.readAllBytes(bundle), fingerprint.takeIf { it.isNotEmpty() }))
        // Remember it regardless: a rejected or malformed bundle will never get better,
        // so re-running it every poll would just re-fail and re-warn forever.
        runCatching { Files.writeString(appliedFile, fingerprint) }
            .onFailure { Logs.warn("Sync: couldn't write $appliedFile - the backend can't tell this landed: ${it.message}") }
    }

    companion object {
        /**
         * Starts watching [directory], or returns null when there's nothing to watch --
         * `type: FOLDER` chosen but no path given is a misconfiguration worth a warning,
         * not a reason to take the server down.
         */
        fun start(applier: SyncApplier, directory: String): SyncFolder? {
            if (directory.isBlank()) {
                Logs.warn("Sync: type is FOLDER but sync.folder is empty - nothing is being watched")
                return null
            }
            // A missing root is created. Failure returns null rather than throwing.
            return runCatching { Path.of(directory).also(Files::createDirectories) }.fold(
                onSuccess = { root -> SyncFolder(applier, root).also(SyncFolder::start).also { Logs.info("Sync: watching $root for converted output") } },
                onFailure = { Logs.error("Sync: can't use the shared folder '$directory': ${it.message}"); null },
            )
        }
    }
}
