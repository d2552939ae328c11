/*
 * Starts the extension in a test Geyser inside a temporary folder and checks its lifecycle. The
 * default data files must exist, both display identifiers must be registered, and item_display
 * must map to scf:item_display. The reload command and its rl alias must be accepted with a reload
 * message logged, and shutdown must log the stop. A second test checks that Random.nextUuid
 * returns two different, non-blank values.
 */
package com.nexomc.scaffolding.extension

import com.nexomc.scaffolding.extension.libs.kotlin.uuid.nextUuid
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.platform.standalone.GeyserStandaloneBootstrap
import org.geysermc.geyser.registry.Registries
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.uuid.ExperimentalUuidApi

class StartTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `start creates the data files and registers the displays, reload answers, shutdown ends`() {
        val geyser = TestGeyser.start(dir)
        val data = TestGeyser.dataFolder(dir)
        for (file in listOf("config.yml", "lang/messages.yml", "mappings/example.yml")) assertTrue(Files.isRegularFile(data.resolve(file)), file)
        assertTrue(Files.readString(data.resolve("config.yml")).contains("sync:"))

        val ids = Registries.BEDROCK_ENTITY_IDENTIFIERS.get().getList("idlist", org.cloudburstmc.nbt.NbtType.COMPOUND).map { it.getString("id") }
        assertTrue(ids.containsAll(listOf("scf:block_display", "scf:item_display")))
        assertEquals("scf:item_display", Registries.JAVA_ENTITY_IDENTIFIERS.get()["minecraft:item_display"]!!.bedrockIdentifier())

        // The list is taken once and read again after each command, so its last line is that
        // command's output.
        val log = GeyserImpl.getInstance().logger.lines()
        assertTrue(geyser.runCommand(GeyserStandaloneBootstrap.CONSOLE, "scaffoldingextension reload"))
        assertTrue(log.last().endsWith("Scaffolding reloaded."), log.last())
        assertTrue(geyser.runCommand(GeyserStandaloneBootstrap.CONSOLE, "scaffoldingextension rl"))

        geyser.shutdown()
        assertTrue(log.last().contains("Geyser stopped"))
    }

    @OptIn(ExperimentalUuidApi::class)
    @Test
    fun `nextUuid gives random uuids`() {
        val first = Random.nextUuid()
        // Two draws that differ are taken as the sign of randomness.
        assertNotEquals(first, Random.nextUuid())
        assertFalse(first.toString().isBlank())
    }
}
