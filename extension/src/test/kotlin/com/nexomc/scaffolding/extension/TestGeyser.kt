package com.nexomc.scaffolding.extension

import net.kyori.adventure.key.Key
import org.geysermc.geyser.api.util.PlatformType
import org.geysermc.geyser.platform.standalone.GeyserStandaloneBootstrap
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Starts the built extension (target/classes) under the stand-in Geyser, as its README start command does. */
object TestGeyser {
    /** Seeds the data folder with [setup], then starts Geyser with [dir] as its working folder. */
    fun start(dir: Path, platform: PlatformType = PlatformType.STANDALONE, setup: (Path) -> Unit = {}): GeyserStandaloneBootstrap {
        // Setup runs before start, so its files are already in place when the extension first
        // reads them.
        setup(Files.createDirectories(dataFolder(dir)))
        return GeyserStandaloneBootstrap.start(Path.of("target/classes"), dir, platform)
    }

    /**
     * Tests that write or check extension files resolve them through here, so it must match the
     * folder start seeds.
     */
    fun dataFolder(dir: Path): Path = dir.resolve("extensions/scaffoldingextension")

    /** Waits up to [millis] for [condition]. */
    fun await(millis: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        // The deadline is checked only after a failed check, so a condition that is already true
        // returns at once, even with millis 0. Otherwise it polls every 20 ms.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $millis ms" }
            Thread.sleep(20)
        }
    }

    /** A plugin message from the Java server. */
    fun payload(channel: String, data: ByteArray) = ClientboundCustomPayloadPacket(Key.key(channel), data)

    /**
     * use closes the DataOutputStream before the bytes are taken.
     */
    fun frame(body: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).use(body) }.toByteArray()
}
