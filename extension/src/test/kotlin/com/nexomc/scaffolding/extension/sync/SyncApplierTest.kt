/*
 * Tests SyncApplier directly, with sync type OFF so that no transport runs alongside it. apply
 * takes a server id, a map of bundle entries and a fingerprint. It writes pack.mcpack into the
 * Geyser packs folder, geyser_mappings into custom_mappings, furniture_mappings into the data
 * folder's mappings and meg_mappings into modelengine. It records them in hash.txt and removes the
 * files a later deploy no longer ships, then reloads the affected config live. Ownership checks,
 * packs.yml handling and the one-time legacy cleanup all follow from the same apply call.
 */
package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.TestGeyser
import com.nexomc.scaffolding.extension.sync.SyncKit.FILES
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.platform.standalone.GeyserStandaloneBootstrap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The applier's rules, on the data folder and Geyser config folder of a started extension. */
class SyncApplierTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var geyser: GeyserStandaloneBootstrap
    /**
     * dir is the Geyser folder and data the extension's own folder under it, recomputed on each
     * access.
     */
    private val data get() = TestGeyser.dataFolder(dir)
    /**
     * The extension instance is the one the latest start created.
     */
    private val extension get() = ScaffoldingExtension.instance

    private fun start(sync: String = "type: \"OFF\""): SyncApplier {
        geyser = TestGeyser.start(dir, setup = SyncKit.seed(sync))
        return SyncApplier(extension)
    }

    /**
     * Shut down after each test so the next start gets a fresh extension instance.
     */
    @AfterEach
    fun stop() = geyser.shutdown()

    @Test
    fun `files land in their folders, hash txt records them, a file the next deploy drops is removed`() {
        val applier = start()
        // Applied counts one for each of the four entries.
        assertEquals(4, applier.apply("survival", FILES, "fp1").applied)
        for (file in listOf(dir.resolve("packs/pack.mcpack"), dir.resolve("custom_mappings/x.json"), data.resolve("mappings/x.yml"), data.resolve("modelengine/models.json")))
            assertTrue(Files.isRegularFile(file), file.toString())
        assertTrue("chair" in extension.configManager.furnitureMappings) // reloaded live
        val keys = listOf("packs/pack.mcpack", "custom_mappings/x.json", "mappings/x.yml", "modelengine/models.json")
        // hash.txt holds a version line, the fingerprint, the owning server, then the deployed
        // paths in bundle order.
        assertEquals(listOf("version=6", "hash=fp1", "server=survival") + keys, Files.readAllLines(data.resolve("hash.txt")))

        // A file the applier never deployed is not listed in hash.txt, so it must survive.
        Files.writeString(dir.resolve("packs/other.mcpack"), "not ours")
        val second = applier.apply("survival", FILES - "pack.mcpack" - "meg_mappings/models.json", "fp2")
        // The two entries left are unchanged, so nothing counts as applied, while the two dropped
        // ones count as stale and are deleted.
        assertEquals(listOf(0, 2), listOf(second.applied, second.stale))
        assertFalse(Files.exists(dir.resolve("packs/pack.mcpack")))
        assertFalse(Files.exists(data.resolve("modelengine/models.json")))
        assertTrue(Files.exists(dir.resolve("packs/other.mcpack")))
        // subList(1, 3) keeps custom_mappings/x.json and mappings/x.yml.
        assertEquals(listOf("version=6", "hash=fp2", "server=survival") + keys.subList(1, 3), Files.readAllLines(data.resolve("hash.txt")))
    }

    @Test
    fun `the last deployer owns this Geyser unless sync server pins another`() {
        val applier = start()
        applier.apply("survival", FILES, "fp1")
        // deniedBy names the owning server for anyone else and is null for the owner; "SURVIVAL"
        // passing shows the match ignores case.
        assertEquals("survival", applier.deniedBy("creative"))
        assertNull(applier.deniedBy("SURVIVAL"))
        // A sync server setting, once the config is reloaded, takes ownership from the last
        // deployer.
        Files.writeString(data.resolve("config.yml"), SyncKit.config("type: \"OFF\"\nserver: creative"))
        extension.configManager.load()
        assertNull(applier.deniedBy("creative"))
        assertEquals("creative", applier.deniedBy("survival"))
    }

    @Test
    fun `packs yml is seeded when shipped and removed when no longer shipped, unless customised`() {
        val applier = start()
        val packsYml = data.resolve("packs.yml")
        // The packs.yml template comes from the test classpath.
        val template = javaClass.classLoader.getResourceAsStream("defaults/packs.yml")!!.readBytes()
        // A packs.yml entry lands in the data folder and the optional packs reload from it.
        applier.apply("survival", FILES + ("packs.yml" to template), "fp1")
        assertTrue(Files.exists(packsYml))
        assertTrue("Nexo Animated" in extension.optionalPacks.packs)
        applier.apply("survival", FILES, "fp2")
        assertFalse(Files.exists(packsYml))
        assertTrue(extension.optionalPacks.packs.isEmpty())

        applier.apply("survival", FILES + ("packs.yml" to template), "fp3")
        // Once the file differs from what was shipped, a deploy without it leaves it in place.
        Files.writeString(packsYml, "promptOnJoin: false\n")
        applier.apply("survival", FILES, "fp4")
        assertTrue(Files.exists(packsYml))
    }

    @Test
    fun `the legacy servers layout is cleaned up once`() {
        val legacy = listOf(
            data.resolve("mappings/servers/old/a.yml"), data.resolve("modelengine/old/m.json"), data.resolve("modelengine/old/extra.json"),
            dir.resolve("packs/old.mcpack"), dir.resolve("custom_mappings/c.json"), dir.resolve("custom_mappings/scaffolding_synced_blocks.json"),
        )
        val applier = start()
        // The legacy files are made after start, so the first apply is what removes them.
        for (file in legacy) Files.writeString(Files.createDirectories(file.parent).resolve(file.fileName), "x")
        Files.createDirectories(data.resolve("servers/old"))
        // deployed.txt is the per-server record the old layout kept under servers/<id>.
        Files.writeString(data.resolve("servers/old/deployed.txt"), "furniture/a.yml\nmeg/m.json\npacks/old.mcpack\ncustom_mappings/c.json\n")
        applier.apply("survival", FILES, "fp1")
        for (file in legacy) assertFalse(Files.exists(file), file.toString())
        for (gone in listOf("servers", "mappings/servers", "modelengine/old")) assertFalse(Files.exists(data.resolve(gone)), gone)
        applier.apply("survival", FILES - "pack.mcpack", "fp2")
        val log = GeyserImpl.getInstance().logger.lines().filter { it.contains("old multi-backend layout") }
        // Text after " - " is cut off, and a single matching line shows the second apply removed
        // nothing more.
        assertEquals(listOf("INFO Scaffolding | Sync: removed 5 files from the old multi-backend layout"), log.map { it.substringBefore(" - ") })
    }
}
