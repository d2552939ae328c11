package com.nexomc.scaffolding.extension.meg

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.geysermc.geyser.GeyserImpl
import org.geysermc.geyser.api.util.PlatformType
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.mcprotocollib.network.Session
import org.geysermc.mcprotocollib.protocol.data.ProtocolState
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket

/**
 * The custom-payload bridge for Geyser sessions: given a [GeyserSession], it waits for the
 * session's downstream connection, adds a listener for this extension's channels and registers
 * [CHANNELS] once the downstream is in the play phase. Also sends payloads on those channels ([send]).
 *
 * Reflection is used because the Adventure `Key` class may be shaded under the platform's package
 * (every platform except standalone and Velocity). [init] resolves those symbols once and returns
 * false if anything is missing.
 */
object ModelEnginePayloadTap {
    const val HELLO_CHANNEL = "scaffolding:hello"
    /**
     * Sent NUL-separated, in this order, as the register payload.
     */
    internal val CHANNELS = listOf("scaffolding:meg", HELLO_CHANNEL, "scaffolding:sync")

    private lateinit var keyOf: Method
    internal lateinit var clientboundGetChannel: Method
        private set
    internal lateinit var serverboundGetChannel: Method
        private set
    /**
     * Null until init succeeds. buildPayload depends on it being set.
     */
    private var serverboundConstructor: Constructor<*>? = null

    /**
     * A single daemon thread, so attach retries and delayed registers run one at a time and never
     * keep the JVM alive.
     */
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "scaffolding-meg").apply { isDaemon = true } }

    private var initialized = false

    /**
     * The class name is built from the platform, e.g.
     * "org.geysermc.geyser.platform.<name>.shaded.net.kyori.adventure.key.Key" with <name>
     * lowercased. Any lookup failure returns false and leaves initialized false.
     */
    fun init(): Boolean = runCatching {
        val platform = GeyserImpl.getInstance().platformType()
        val shading = when (platform) {
            PlatformType.STANDALONE, PlatformType.VELOCITY -> ""
            else -> "org.geysermc.geyser.platform.${platform.platformName().lowercase()}.shaded."
        }
        val keyClass = Class.forName("${shading}net.kyori.adventure.key.Key")
        keyOf = keyClass.getMethod("key", String::class.java)
        clientboundGetChannel = ClientboundCustomPayloadPacket::class.java.getMethod("getChannel")
        serverboundGetChannel = ServerboundCustomPayloadPacket::class.java.getMethod("getChannel")
        // Newer protocol versions take a Key as the channel, older ones a String.
        serverboundConstructor = ServerboundCustomPayloadPacket::class.java.let { c ->
            runCatching { c.getConstructor(keyClass, ByteArray::class.java) }.getOrElse { c.getConstructor(String::class.java, ByteArray::class.java) }
        }
        // Set last, so a partial lookup never counts as initialized.
        initialized = true
    }.isSuccess

    fun attach(
        session: GeyserSession,
        onMeg: (ModelEngineMessages.Message) -> Unit,
        onIdentify: (String, String, String) -> Unit,
        onPacks: (ByteArray) -> Unit,
        onMegDisconnect: () -> Unit,
        interactTarget: (Int) -> Int? = { null },
    ) {
        // Does nothing when init failed. The first attempt runs 80 ms later on the scheduler.
        if (!initialized) return
        scheduler.schedule({ tryAttach(session, onMeg, onIdentify, onPacks, onMegDisconnect, interactTarget, 0) }, 80, TimeUnit.MILLISECONDS)
    }

    fun send(
        session: GeyserSession,
        channel: String,
        data: ByteArray,
    ): Boolean = runCatching {
        // Returns false rather than queueing. This covers no init, a closed session, no
        // downstream, not yet in play, or any exception while sending.
        if (!initialized || session.isClosed) return false
        // Payloads are only sent once the downstream session is in the play phase.
        val downstream = session.downstream ?: return false
        if (!inPlayPhase(downstream.session)) return false
        downstream.session.send(buildPayload(channel, data))
        true
    }.getOrDefault(false)

    /**
     * Whether [target]'s outbound state is [ProtocolState.GAME]. Falls back to `true` when the
     * state cannot be read.
     */
    private fun inPlayPhase(target: Session): Boolean = runCatching {
        // When the state cannot be read, the session is treated as in play, so sending is
        // attempted.
        target.packetProtocol.outboundState == ProtocolState.GAME
    }.getOrDefault(true)

    private fun tryAttach(
        session: GeyserSession,
        onMeg: (ModelEngineMessages.Message) -> Unit,
        onIdentify: (String, String, String) -> Unit,
        onPacks: (ByteArray) -> Unit,
        onMegDisconnect: () -> Unit,
        interactTarget: (Int) -> Int?,
        attempt: Int,
    ) {
        if (session.isClosed) return
        val downstream = session.downstream
        if (downstream == null) {
            // Up to 100 retries 80 ms apart, about 8 seconds in all. After that the session is
            // left without a listener.
            if (attempt < 100) scheduler.schedule({ tryAttach(session, onMeg, onIdentify, onPacks, onMegDisconnect, interactTarget, attempt + 1) }, 80, TimeUnit.MILLISECONDS)
            return
        }
        // One flag per attachment, shared between the listener's login path and the timers below,
        // so registration goes out at most once.
        val playRegisterSent = AtomicBoolean(false)
        downstream.session.addListener(ModelEnginePayloadListener(interactTarget, onMeg, onPacks, playRegisterSent, onMegDisconnect, onIdentify))
        // Register the channels after 3 and 10 seconds if the downstream is in the play phase by then.
        for (delay in longArrayOf(3, 10)) {
            // These timers cover the case where the login packet arrived before the listener was
            // added.
            scheduler.schedule({
                if (session.isClosed) return@schedule
                if (!inPlayPhase(downstream.session)) return@schedule
                sendRegister(playRegisterSent, downstream.session)
            }, delay, TimeUnit.SECONDS)
        }
    }

    /**
     * Three UTF strings: server id, MEG version, glyph fingerprint prefix. A short or malformed
     * frame gives null.
     */
    internal fun decodeHello(data: ByteArray): Triple<String, String, String>? = runCatching {
        DataInputStream(ByteArrayInputStream(data)).use { Triple(it.readUTF(), it.readUTF(), it.readUTF()) }
    }.getOrNull()

    /**
     * The `minecraft:register` custom-payload packet for [data] (null-separated channel ids).
     */
    internal fun buildRegisterPacket(data: ByteArray): ServerboundCustomPayloadPacket = buildPayload("minecraft:register", data)

    private fun buildPayload(
        channel: String,
        data: ByteArray,
    ): ServerboundCustomPayloadPacket {
        // Only reached after init succeeded. send checks initialized, and listeners only exist
        // after an initialized attach.
        val constructor = serverboundConstructor!!
        // The channel is passed as a String or wrapped via Key.key(String), depending on which
        // constructor init found. Exceptions propagate to the caller's runCatching.
        val identifier = if (constructor.parameterTypes[0] == String::class.java) channel else keyOf.invoke(null, channel)!!
        return constructor.newInstance(identifier, data) as ServerboundCustomPayloadPacket
    }

    /** Sends the channel registration on [target] at most once per [playRegisterSent] flag. */
    internal fun sendRegister(
        playRegisterSent: AtomicBoolean,
        target: Session,
    ) {
        // compareAndSet lets only one of the network thread and the scheduler send. The flag is
        // set before sending, so a failed send is not retried.
        if (!playRegisterSent.compareAndSet(false, true)) return
        runCatching { target.send(buildRegisterPacket(CHANNELS.joinToString("${Char(0)}").toByteArray(Charsets.UTF_8))) }
    }
}
