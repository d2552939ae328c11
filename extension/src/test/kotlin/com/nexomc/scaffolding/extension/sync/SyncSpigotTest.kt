/*
 * Checks that on a backend platform (SPIGOT) the generated config.yml has no sync block at all and
 * keeps perPlayerLoadMappings false. It also checks that startup logs that sync is off. It needs
 * its own JVM because the proxy check is cached once per process.
 */
package com.nexomc.scaffolding.extension.sync

import com.nexomc.scaffolding.extension.TestGeyser
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.api.util.PlatformType
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Off the proxy (its own JVM: GeyserPlatform.isProxy is cached). */
class SyncSpigotTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `on a backend platform config yml has no sync block and sync stays off`() {
        val geyser = TestGeyser.start(dir, PlatformType.SPIGOT)
        val config = Files.readString(TestGeyser.dataFolder(dir).resolve("config.yml"))
        // Both spellings are checked so that neither a key nor a comment mentions sync.
        assertFalse(config.contains("sync") || config.contains("Sync"), config)
        assertTrue(config.contains("perPlayerLoadMappings: false"), config)
        assertTrue(GeyserImpl.getInstance().logger.lines().any { it.contains("Sync is off") })
        geyser.shutdown()
    }
}
