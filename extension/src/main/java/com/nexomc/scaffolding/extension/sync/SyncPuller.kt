/*
 * Polls each configured backend on one daemon thread and copies its converted bundle into this
 * side through SyncIngest whenever that backend advertises a new fingerprint. The companion start
 * builds the puller and schedules poll, which walks every server and calls pull. Each pull reads
 * the status listing, compares the offered fingerprint with the applier's record, then downloads,
 * size-checks and applies the bundle. pollNow queues on the same scheduler, so a forced check
 * never overlaps a scheduled round.
 */
package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.util.Logs
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Pull-mode fetcher.
 *
 * On a fixed delay it asks each backend `GET /scaffolding/v1/status`, and only fetches
 * `/scaffolding/v1/bundle` when the offered fingerprint differs from the one already applied, so an
 * unchanged setup costs almost nothing.
 */
class SyncPuller private constructor(
    private val applier: SyncApplier,
    private val servers: Map<String, String>,
    private val token: String,
    private val intervalSeconds: Long,
) {
    /**
     * Only connecting is capped here; get gives each whole request up to two minutes.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * One thread means scheduled rounds and pollNow tasks run strictly one after another.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "scaffolding-sync-pull").apply { isDaemon = true }
    }

    private fun start() {
        // The first round runs after 5 seconds, and each later one starts intervalSeconds after
        // the previous round ends, so a slow download delays the next round instead of overlapping
        // it.
        scheduler.scheduleWithFixedDelay(::poll, 5, intervalSeconds, TimeUnit.SECONDS)
    }

    /**
     * Returns the queued tasks that never ran, such as a pending pollNow.
     */
    fun stop(): List<Runnable> = scheduler.shutdownNow()

    /** Check one backend right now instead of waiting for the poll round. */
    fun pollNow(serverId: String) {
        if (serverId !in servers) return
        scheduler.execute {
            runCatching { pull(serverId, servers.getValue(serverId)) }
                .onFailure { Logs.warn("Sync: polling '$serverId' failed: ${it.message}") }
        }
    }

    /**
     * Catching per server keeps one failing backend from skipping the rest, and stops an escaping
     * exception from cancelling the fixed-delay schedule.
     */
    private fun poll() {
        for ((serverId, url) in servers) {
            runCatching { pull(serverId, url) }
                .onFailure { Logs.debug("Sync: polling '$serverId' failed: ${it.message}") }
        }
    }

    private fun pull(serverId: String, baseUrl: String) {
        val root = baseUrl.trimEnd('/')

        val status = get(URI.create("$root/scaffolding/v1/status"), HttpResponse.BodyHandlers.ofString())
            ?: return Logs.debug("Sync: '$serverId' at $root is unreachable")

        // With body "lobby abc\nhub def" and serverId "Lobby", the first token matches
        // case-insensitively and offered is "abc".
        val offered = status.body().lineSequence()
            .map { it.trim().split(' ', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].equals(serverId, ignoreCase = true) }
            ?.get(1)?.trim()
            .orEmpty()
        // No matching line, or a blank fingerprint, means nothing is offered for this server.
        if (offered.isEmpty()) return

        if (applier.fingerprints()[serverId] == offered) return // nothing new, nothing fetched

        Logs.info("Sync: fetching new converted output for '$serverId' from $root")
        val bundle = get(URI.create("$root/scaffolding/v1/bundle"), HttpResponse.BodyHandlers.ofByteArray())
            ?: return Logs.warn("Sync: couldn't fetch the bundle for '$serverId' from $root")
        if (bundle.body().size > SyncIngest.MAX_BODY) {
            return Logs.warn("Sync: the bundle from '$serverId' is over the 512 MiB limit")
        }

        // A fingerprint header on the bundle response wins, and the one from the status listing is
        // only a fallback.
        SyncIngest.finish(
            serverId,
            root,
            SyncIngest.apply(applier, serverId, bundle.body(), bundle.headers().firstValue(HEADER_FINGERPRINT).orElse(offered)),
        )
    }

    private fun <T> get(uri: URI, handler: HttpResponse.BodyHandler<T>): HttpResponse<T>? = runCatching {
        val request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(2)).GET()
        if (token.isNotBlank()) request.header("Authorization", "Bearer $token")
        val response = http.send(request.build(), handler)
        // A non-200 reply and a thrown error both come back as null, and pull treats either as a
        // failed fetch.
        if (response.statusCode() == 200) response else null
    }.getOrNull()

    companion object {
        private const val HEADER_FINGERPRINT = "X-Scaffolding-Fingerprint"

        /** Starts pulling, or returns null (with a reason) when there's nothing to pull from. */
        fun start(applier: SyncApplier, servers: Map<String, String>, token: String, intervalSeconds: Int): SyncPuller? {
            if (servers.isEmpty()) {
                Logs.warn("Sync: sync.http.type is BACKEND but sync.http.servers is empty - add '<serverId>: \"http://host:8588\"' per backend")
                return null
            }
            // An interval below 5 is raised to 5, so 2 becomes a 5-second delay.
            return SyncPuller(applier, servers, token, intervalSeconds.coerceAtLeast(5).toLong()).also {
                it.start()
                Logs.info("Sync: fetching converted output from ${servers.size} backend(s) every ${it.intervalSeconds}s")
            }
        }
    }
}
