package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.Logs
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Deploy receiver.
 *
 * It accepts a converted bundle pushed from a backend's plugin and hands it to the shared
 * [SyncApplier], which holds the ownership rules.
 *
 * Endpoints:
 *  - `GET  /scaffolding/v1/status` - per-server fingerprints, for the plugin's "already synced" check
 *  - `PUT  /scaffolding/v1/deploy/{serverId}` - the `.zip` body; the fingerprint travels in the
 *    `X-Scaffolding-Fingerprint` header.
 *
 * Auth: loopback is always trusted; other addresses are only accepted when sync.token is set and the
 * request carries `Authorization: Bearer <token>`.
 */
class SyncServer private constructor(
    private val extension: ScaffoldingExtension,
    private val server: HttpServer,
    private val token: String,
    private val applier: SyncApplier,
) {
    /**
     * stop(0) doesn't wait for open exchanges. The executor is then shut down, which lets running
     * handlers finish. The cast holds because start always sets a thread pool.
     */
    fun stop() = server.stop(0).also { (server.executor as ExecutorService).shutdown() }

    private fun handle(exchange: HttpExchange) {
        try {
            // Auth runs before routing, so an unauthorised client gets 403 even for unknown paths.
            if (!authorized(exchange)) {
                return respond(exchange, 403, "forbidden - loopback only until sync.token is set on both sides")
            }
            // Trailing slashes are trimmed, so "/scaffolding/v1/status/" also matches.
            val path = exchange.requestURI.path.trimEnd('/')
            when {
                exchange.requestMethod == "GET" && path == "/scaffolding/v1/status" -> handleStatus(exchange)
                // The id is the rest of the path; SAFE_ID in handleDeploy decides whether it is
                // acceptable.
                exchange.requestMethod == "PUT" && path.startsWith("/scaffolding/v1/deploy/") ->
                    handleDeploy(exchange, path.removePrefix("/scaffolding/v1/deploy/"))
                else -> respond(exchange, 404, "unknown endpoint")
            }
        } catch (err: Throwable) {
            Logs.error("Sync: request failed", err)
            // Responding can itself fail once headers are sent; that failure is ignored.
            runCatching { respond(exchange, 500, "internal error: ${err.message}") }
        } finally {
            // Runs on every path, including after an error.
            exchange.close()
        }
    }

    /** One `<serverId> <fingerprint>` line per known fingerprint - lets a puller skip unchanged bundles. */
    private fun handleStatus(exchange: HttpExchange) {
        // With no fingerprints the body is empty, and respond then sends no body at all.
        val body = applier.fingerprints().entries.joinToString("\n") { (id, fp) -> "$id $fp" }
        respond(exchange, 200, body)
    }

    private fun handleDeploy(exchange: HttpExchange, serverId: String) {
        if (!SyncApplier.SAFE_ID.matches(serverId)) {
            return respond(exchange, 400, "invalid serverId '$serverId'")
        }
        // The ownership pre-check uses only the serverId from the path, so a Geyser owned by another
        // server is rejected before its body is read.
        applier.deniedBy(serverId)?.let { owner ->
            drain(exchange) // consume the body so the connection closes cleanly on the 409
            return respond(exchange, 409, "this Geyser serves '$owner' - set sync.server there, or delete its hash.txt to hand it over")
        }

        val payload = readCapped(exchange)
            ?: return respond(exchange, 413, "payload too large, the limit is 512 MiB")

        // A missing header gives a null fingerprint.
        when (val outcome = SyncIngest.apply(applier, serverId, payload, exchange.requestHeaders.getFirst(HEADER_FINGERPRINT)).also { SyncIngest.finish(serverId, exchange.requestURI.path, it) }) {
            is SyncIngest.Outcome.Applied -> respond(exchange, 200, buildString {
                appendLine("applied: ${outcome.result.applied}")
                appendLine("stale: ${outcome.result.stale}")
                appendLine("restart: ${outcome.result.restartNeeded}")
                appendLine("reload: ${outcome.result.reloadNeeded}")
                outcome.result.message?.let { appendLine("message: $it") }
            })
            is SyncIngest.Outcome.Denied -> respond(exchange, 409, "this Geyser only serves '${outcome.owner}'")
            is SyncIngest.Outcome.Failed -> respond(exchange, 400, outcome.reason)
        }
    }

    private fun authorized(exchange: HttpExchange): Boolean {
        // Loopback is accepted whatever the token setting.
        if (exchange.remoteAddress?.address?.isLoopbackAddress == true) return true
        if (token.isBlank()) return false
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return false
        // Constant-time comparison. The header must match exactly, including the "Bearer " prefix
        // and its case.
        return MessageDigest.isEqual(header.toByteArray(), "Bearer $token".toByteArray())
    }

    private fun readCapped(exchange: HttpExchange): ByteArray? {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        exchange.requestBody.use { input ->
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // Checked before writing, so at most MAX_BODY bytes are buffered. Reading stops at
                // the first overflow and leaves the rest of the body unread.
                if (buffer.size() + read > SyncIngest.MAX_BODY) return null
                buffer.write(chunk, 0, read)
            }
        }
        return buffer.toByteArray()
    }

    /** Discards the request body so the connection can be closed without a stale-data reset. */
    private fun drain(exchange: HttpExchange) {
        runCatching { exchange.requestBody.use { input -> val chunk = ByteArray(64 * 1024); while (input.read(chunk) >= 0) { } } }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        // For HttpExchange, -1 means no body; 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val HEADER_FINGERPRINT = "X-Scaffolding-Fingerprint"

        fun start(extension: ScaffoldingExtension, applier: SyncApplier): SyncServer? {
            val configManager = extension.configManager
            val bind = configManager.syncHttpBind
            val address = try {
                InetSocketAddress(bind.substringBeforeLast(':'), bind.substringAfterLast(':').toInt())
            } catch (e: Throwable) {
                return Logs.error("Sync: invalid sync.bind '$bind' - expected host:port, receiver disabled").let { null }
            }

            return runCatching {
                // A backlog of 0 selects the system default.
                val httpServer = HttpServer.create(address, 0)
                val receiver = SyncServer(extension, httpServer, configManager.syncHttpToken, applier)
                httpServer.createContext("/") { receiver.handle(it) }
                // Two threads, so at most two requests are handled at once.
                httpServer.executor = Executors.newFixedThreadPool(2) { runnable ->
                    Thread(runnable, "scaffolding-sync").apply { isDaemon = true }
                }
                httpServer.start()
                Logs.info("Sync: receiver listening on $bind - point the plugin's sync.http.url here")
                receiver
            }.onFailure {
                Logs.error("Sync: couldn't bind $bind - receiver disabled: ${it.message}")
            }.getOrNull()
        }
    }
}
