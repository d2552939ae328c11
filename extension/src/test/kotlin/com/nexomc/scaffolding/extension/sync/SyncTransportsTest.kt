/*
 * Runs each sync transport as the extension starts it on the proxy platform. Plugin messages ride
 * a fake player's downstream connection: a hello brings a request (6), and the backend answers
 * with begin and chunk frames. These earn acks (7), cancels (8) and a result (9). HTTP works in
 * two modes: in PROXY mode the extension serves status and PUT deploys, and in BACKEND mode it
 * pulls status and bundle from each configured server. The FOLDER mode scans a shared folder per
 * server. Outcomes are read from hash.txt, the sent frames and the log.
 */
package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.TestGeyser
import com.nexomc.scaffolding.extension.sync.SyncKit.attached
import com.nexomc.scaffolding.extension.sync.SyncKit.begin
import com.nexomc.scaffolding.extension.sync.SyncKit.chunk
import com.nexomc.scaffolding.extension.sync.SyncKit.frames
import com.nexomc.scaffolding.extension.sync.SyncKit.hash
import com.nexomc.scaffolding.extension.sync.SyncKit.hello
import com.nexomc.scaffolding.extension.sync.SyncKit.offer
import com.nexomc.scaffolding.extension.sync.SyncKit.seed
import com.nexomc.scaffolding.extension.sync.SyncKit.zip
import com.sun.net.httpserver.HttpServer
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.platform.standalone.GeyserStandaloneBootstrap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger

/** Each transport as the extension starts it on its proxy platform (STANDALONE). */
class SyncTransportsTest {
    @TempDir
    lateinit var dir: Path
    private var geyser: GeyserStandaloneBootstrap? = null
    /**
     * One client serves every request in the class.
     */
    private val http = HttpClient.newHttpClient()

    @AfterEach
    fun stop() { geyser?.shutdown() }

    private fun get(url: String) = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * The fingerprint travels in a header; the body is the zip bundle.
     */
    private fun put(url: String, body: ByteArray, fp: String) = http.send(
        HttpRequest.newBuilder(URI.create(url)).header("X-Scaffolding-Fingerprint", fp).PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    @Test
    fun `plugin message - a hello brings a request, acked chunks are applied and answered, offers of what we hold are skipped`() {
        // The default config, with no sync block written, is expected to take in plugin messages.
        geyser = TestGeyser.start(dir)
        val session = geyser!!.connect("Steve", "1")
        attached(session)
        session.downstream.receive(hello("survival"))
        // Nothing is held yet, so the request names survival and an empty fingerprint after the
        // transfer id.
        val request = frames(session).single().also { assertEquals(6, it.type) }.body
        val id = request.readUTF()
        assertEquals(listOf("survival", ""), listOf(request.readUTF(), request.readUTF()))

        val bytes = zip()
        // Two chunks: the first 100 bytes and the rest, with the real digest so the bundle
        // verifies.
        session.downstream.receive(begin(id, "survival", "fp1", 2, bytes.size, SyncKit.sha256(bytes)))
        session.downstream.receive(chunk(id, 0, bytes.copyOfRange(0, 100)))
        session.downstream.receive(chunk(id, 1, bytes.copyOfRange(100, bytes.size)))
        // Each ack carries the transfer id, then the number of chunks received so far: 1, then 2.
        assertEquals(listOf(1, 2), frames(session).filter { it.type == 7 }.map { it.body.readUTF(); it.body.readInt() })
        // The result arrives asynchronously after the apply, carrying the id and 4 applied
        // entries.
        TestGeyser.await { frames(session).any { it.type == 9 } }
        val result = frames(session).last().body
        assertEquals(id, result.readUTF())
        assertEquals(4, result.readInt())
        assertTrue(hash(dir).contains("hash=fp1\nserver=survival"))

        val sent = frames(session).size
        // An offer of the fingerprint already held, without force, brings no frame.
        session.downstream.receive(offer("survival", "fp1", false))
        assertEquals(sent, frames(session).size)
        session.downstream.receive(offer("survival", "fp2", true))
        // A forced offer brings a new request carrying the held fingerprint, fp1, and the force
        // flag.
        val again = frames(session).last().also { assertEquals(6, it.type) }.body.apply { readUTF(); readUTF() }
        assertEquals("fp1", again.readUTF())
        assertTrue(again.readBoolean())
    }

    @Test
    fun `plugin message - a chunk out of order or past the size cancels, a wrong digest applies nothing`() {
        geyser = TestGeyser.start(dir)
        val session = geyser!!.connect("Steve", "1")
        attached(session)
        val bytes = zip()
        // t1 announces two chunks but opens with index 1, and t2 announces 10 bytes then sends 11;
        // each cancel names the id and a reason.
        session.downstream.receive(begin("t1", "survival", "fp", 2, bytes.size, ""))
        session.downstream.receive(chunk("t1", 1, bytes))
        session.downstream.receive(begin("t2", "survival", "fp", 2, 10, ""))
        session.downstream.receive(chunk("t2", 0, ByteArray(11)))
        val cancels = frames(session).filter { it.type == 8 }.map { it.body.readUTF() + ": " + it.body.readUTF() }
        assertEquals(listOf("t1: expected chunk 0, got 1", "t2: the transfer overran its announced size"), cancels)

        // 64 hex characters in the digest's shape that do not match the bundle, so the transfer is
        // logged as corrupted and nothing is written.
        session.downstream.receive(begin("t3", "survival", "fp", 1, bytes.size, "ab".repeat(32)))
        session.downstream.receive(chunk("t3", 0, bytes))
        val log = GeyserImpl.getInstance().logger.lines()
        TestGeyser.await { log.any { it.contains("arrived corrupted") } }
        assertFalse(frames(session).any { it.type == 9 })
        assertFalse(Files.exists(dir.resolve("packs")))
        assertEquals("", hash(dir))
    }

    @Test
    fun `plugin message - sync type OFF takes in nothing`() {
        geyser = TestGeyser.start(dir, setup = seed("type: \"OFF\""))
        val session = geyser!!.connect("Steve", "1")
        attached(session)
        val bytes = zip()
        session.downstream.receive(hello("survival"))
        session.downstream.receive(begin("t1", "survival", "fp", 1, bytes.size, ""))
        session.downstream.receive(chunk("t1", 0, bytes))
        // With type OFF not even the hello gets a request, so no frame is sent at all.
        assertEquals(emptyList<Int>(), frames(session).map { it.type })
    }

    @Test
    fun `http proxy - status and deploy, another server gets 409, a bad id 400`() {
        val base = "http://127.0.0.1:${SyncKit.freePort()}"
        // bind takes host:port, the base URL without its scheme.
        geyser = TestGeyser.start(dir, setup = seed("type: HTTP\nhttp:\n  type: PROXY\n  bind: \"${base.removePrefix("http://")}\""))
        // Status is empty until a deploy, then "<server> <fingerprint>".
        assertEquals("", get("$base/scaffolding/v1/status").body())
        val deploy = put("$base/scaffolding/v1/deploy/survival", zip(), "fp1")
        assertEquals(200, deploy.statusCode())
        assertTrue(deploy.body().startsWith("applied: 4"), deploy.body())
        assertEquals("survival fp1", get("$base/scaffolding/v1/status").body())
        // Survival owns this Geyser after its deploy, so creative is refused; an id with '!' is
        // rejected outright.
        assertEquals(409, put("$base/scaffolding/v1/deploy/creative", zip(), "fp2").statusCode())
        assertEquals(400, put("$base/scaffolding/v1/deploy/bad!id", zip(), "fp2").statusCode())
        assertTrue(hash(dir).contains("hash=fp1"))
    }

    @Test
    fun `sync autoReload reloads Geyser 5 s after a pack change pushed over http proxy`() {
        val base = "http://127.0.0.1:${SyncKit.freePort()}"
        geyser = TestGeyser.start(dir, setup = seed("type: HTTP\nautoReload: true\nhttp:\n  type: PROXY\n  bind: \"${base.removePrefix("http://")}\""))
        // A bundle holding only pack.mcpack changes a pack, so the reply says a reload is due.
        assertTrue(put("$base/scaffolding/v1/deploy/survival", zip(mapOf("pack.mcpack" to "pack".toByteArray())), "fp1").body().contains("reload: true"))
        // At 3 s no reload has run yet; waiting up to 5 s more then sees exactly one.
        Thread.sleep(3_000)
        assertEquals(0, GeyserImpl.getInstance().reloadCount())
        TestGeyser.await(5_000) { GeyserImpl.getInstance().reloadCount() == 1 }
    }

    @Test
    fun `http backend - a hello pulls at once, the bundle is fetched only for a new fingerprint`() {
        // A one-element array lets the status route read a fingerprint the test changes later.
        val offered = arrayOf("fp1")
        val statusHits = AtomicInteger()
        val bundleHits = AtomicInteger()
        val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun route(path: String, hits: AtomicInteger, body: () -> ByteArray) = backend.createContext(path) { ex ->
            val bytes = body(); hits.incrementAndGet()
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        route("/scaffolding/v1/status", statusHits) { "survival ${offered[0]}\n".toByteArray() }
        route("/scaffolding/v1/bundle", bundleHits) { zip() }
        backend.start()
        try {
            // Maps the survival server id to the fake backend's base URL.
            val servers = "servers:\n    survival: \"http://127.0.0.1:${backend.address.port}\""
            geyser = TestGeyser.start(dir, setup = seed("type: HTTP\nhttp:\n  type: BACKEND\n  $servers"))
            val session = geyser!!.connect("Steve", "1")
            attached(session)
            session.downstream.receive(hello("survival"))
            TestGeyser.await(3_000) { hash(dir).contains("hash=fp1") } // well before the first poll round (5 s)
            // The same fingerprint again still hits status but fetches no bundle.
            session.downstream.receive(hello("survival"))
            TestGeyser.await { statusHits.get() >= 2 }
            offered[0] = "fp2"
            session.downstream.receive(hello("survival"))
            TestGeyser.await { hash(dir).contains("hash=fp2") }
            // One fetch for fp1 and one for fp2.
            assertEquals(2, bundleHits.get())
        } finally {
            backend.stop(0)
        }
    }

    @Test
    fun `folder - a store is applied once and marked, a hello rescans it`() {
        // The store for a server is <folder>/<server id>, holding bundle.zip and fingerprint.txt;
        // applied.txt marks the fingerprint applied.
        val store = Files.createDirectories(dir.resolve("shared/survival"))
        Files.write(store.resolve("bundle.zip"), zip())
        Files.writeString(store.resolve("fingerprint.txt"), "fp1")
        geyser = TestGeyser.start(dir, setup = seed("type: FOLDER\nfolder: \"${dir.resolve("shared")}\""))
        // applied.txt is written after the apply; it can be seen empty for a moment.
        TestGeyser.await { Files.exists(store.resolve("applied.txt")) && Files.readString(store.resolve("applied.txt")) == "fp1" }
        assertTrue(hash(dir).contains("hash=fp1"))

        val session = geyser!!.connect("Steve", "1")
        attached(session)
        session.downstream.receive(hello("survival"))
        Files.write(store.resolve("bundle.zip"), zip(SyncKit.FILES - "pack.mcpack"))
        // The new bundle is written first, then the fingerprint is moved in atomically, so a scan
        // that sees fp2 never reads a partial file or the old bundle.
        Files.move(Files.writeString(dir.resolve("fp.tmp"), "fp2"), store.resolve("fingerprint.txt"), StandardCopyOption.ATOMIC_MOVE)
        session.downstream.receive(hello("survival"))
        TestGeyser.await(3_000) { hash(dir).contains("hash=fp2") } // before the next scan round (15 s)
        // Two applications, fp1 at start and fp2 after the hello.
        assertEquals(2, GeyserImpl.getInstance().logger.lines().count { it.contains("Sync: applying the conversion") })
    }

    @Test
    fun `reload restarts sync with the changed settings`() {
        geyser = TestGeyser.start(dir)
        val port = SyncKit.freePort()
        val config = TestGeyser.dataFolder(dir).resolve("config.yml")
        // config.yml is rewritten while running; only the reload picks up the HTTP listener on
        // this port.
        Files.writeString(config, SyncKit.config("type: HTTP\nhttp:\n  bind: \"127.0.0.1:$port\""))
        assertTrue(geyser!!.runCommand(GeyserStandaloneBootstrap.CONSOLE, "scaffoldingextension reload"))
        assertEquals(200, get("http://127.0.0.1:$port/scaffolding/v1/status").statusCode())
        Files.writeString(config, SyncKit.config("type: \"OFF\""))
        geyser!!.runCommand(GeyserStandaloneBootstrap.CONSOLE, "scaffoldingextension reload")
        // After switching to OFF and reloading, nothing listens on the port any more.
        assertThrows(ConnectException::class.java) { get("http://127.0.0.1:$port/scaffolding/v1/status") }
    }
}
