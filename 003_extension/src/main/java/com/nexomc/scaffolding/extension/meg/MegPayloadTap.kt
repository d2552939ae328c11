package com.nexomc.scaffolding.extension.meg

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
import org.geysermc.mcprotocollib.network.event.session.PacketSendingEvent
import org.geysermc.mcprotocollib.network.event.session.SessionAdapter
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket

/**
 * Listener on the downstream (Geyser -> Java server) session.
 *
 *  - Outgoing `minecraft:register` packets get the `scaffolding:meg` channel appended.
 *  - Once the play phase starts (login packet) or after fixed delays, a `minecraft:register`
 *    for `scaffolding:meg` is sent, at most once per session.
 *  - Incoming `scaffolding:meg` custom payloads are decoded and handed to the callback.
 *    The packet itself is left untouched.
 *
 * Channel getters and the packet constructor are resolved reflectively. The Kyori `Key` class
 * is looked up under the platform's shaded prefix, except on standalone and Velocity.
 * If anything cannot be resolved, [init] returns `false` and the feature stays off.
 */
object MegPayloadTap {

    private const val MEG_CHANNEL = "scaffolding:meg"

    /**
     * This is a single daemon thread, so all retries and fallbacks run one at a time and never
     * keep the JVM alive.
     */
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "scaffolding-meg").apply { isDaemon = true }
    }

    /**
     * This is set only after every lookup succeeds, so the lateinit fields and the constructor are
     * read only when it is true.
     */
    private var initialized = false
    private lateinit var clientboundGetChannel: Method
    private lateinit var serverboundGetChannel: Method
    private var serverboundConstructor: Constructor<*>? = null
    private lateinit var keyOf: Method

    /** Finds reflection targets. Returns `false` if any of them cannot be resolved. */
    fun init(): Boolean = try {
        val rawPlatform = GeyserImpl.getInstance().platformType()
        val shadedPrefix = when (rawPlatform) {
            // On these platforms the Key class is loaded under its unshaded name.
            PlatformType.STANDALONE, PlatformType.VELOCITY -> ""
            else -> "org.geysermc.geyser.platform.${rawPlatform.platformName().lowercase()}.shaded."
        }
        val keyClass = Class.forName("${shadedPrefix}net.kyori.adventure.key.Key")
        keyOf = keyClass.getMethod("key", String::class.java)

        clientboundGetChannel = ClientboundCustomPayloadPacket::class.java.getMethod("getChannel")
        serverboundGetChannel = ServerboundCustomPayloadPacket::class.java.getMethod("getChannel")

        // Prefer the `Key` constructor; fall back to the `String` one.
        serverboundConstructor = try {
            ServerboundCustomPayloadPacket::class.java.getConstructor(keyClass, ByteArray::class.java)
        } catch (_: Throwable) {
            ServerboundCustomPayloadPacket::class.java.getConstructor(String::class.java, ByteArray::class.java)
        }
        initialized = true
        true
    } catch (_: Throwable) {
        false
    }

    fun attach(session: GeyserSession, onMessage: (MegMessages.Message) -> Unit) {
        if (!initialized) return
        // Delayed so Geyser's session object fully exists before we listen.
        scheduler.schedule({ tryAttach(session, onMessage, attempt = 0) }, 80, TimeUnit.MILLISECONDS)
    }

    private fun tryAttach(session: GeyserSession, onMessage: (MegMessages.Message) -> Unit, attempt: Int) {
        if (session.isClosed) return
        val downstream = session.downstream ?: run {
            // The first attempt plus up to 100 retries at 80 ms give roughly 8 seconds for the
            // downstream to appear. After that the session is silently left without a listener.
            if (attempt < 100) scheduler.schedule({ tryAttach(session, onMessage, attempt + 1) }, 80, TimeUnit.MILLISECONDS)
            return
        }
        // A single flag per attached session is shared by the login listener and both fallback
        // timers.
        val playRegisterSent = AtomicBoolean(false)

        downstream.session.addListener(object : SessionAdapter() {
            override fun packetSending(event: PacketSendingEvent) {
                // Append our channel to outgoing minecraft:register packets.
                val packet = event.packet
                if (packet !is ServerboundCustomPayloadPacket) return
                if (serverboundGetChannel.invoke(packet).toString() != "minecraft:register") return
                val data = packet.data
                val body = String(data, Charsets.UTF_8)
                // This is a substring check on the decoded body, so a register that already lists
                // the channel is passed through unchanged.
                if (MEG_CHANNEL in body) return
                val newData = (body + "\u0000" + MEG_CHANNEL).toByteArray()
                event.packet = buildRegisterPacket(newData)
            }

            override fun packetReceived(tcpSession: Session, packet: Packet) {
                // The login packet marks the start of the play phase; register the channel then.
                if (packet is ClientboundLoginPacket) sendRegister(playRegisterSent, tcpSession)

                if (packet !is ClientboundCustomPayloadPacket) return
                if (clientboundGetChannel.invoke(packet).toString() != MEG_CHANNEL) return
                // Payloads that fail to decode are dropped without calling the callback.
                val decoded = MegMessages.decode(packet.data) ?: return
                onMessage(decoded)
            }
        })

        // Fallback register attempts after 3s and 10s; the CAS guard in sendRegister
        // makes sure the register is sent at most once.
        for (delay in longArrayOf(3, 10)) {
            scheduler.schedule({
                if (!session.isClosed) sendRegister(playRegisterSent, downstream.session)
            }, delay, TimeUnit.SECONDS)
        }
    }

    /** Builds a `minecraft:register` packet. Supports both constructor signatures we probed for. */
    private fun buildRegisterPacket(data: ByteArray): ServerboundCustomPayloadPacket {
        val ctor = serverboundConstructor!!
        // The parameter type of the constructor chosen in init decides whether the channel is
        // passed as a plain String or as a Key.
        val channel = if (ctor.parameterTypes[0] == String::class.java) {
            "minecraft:register"
        } else {
            keyOf.invoke(null, "minecraft:register")
        }!!
        return ctor.newInstance(channel, data) as ServerboundCustomPayloadPacket
    }

    /**
     * Sends the `minecraft:register` payload for `scaffolding:meg`.
     * CAS guard makes it send at most once across all callers.
     */
    private fun sendRegister(playRegisterSent: AtomicBoolean, target: Session) {
        // The first caller flips the flag and sends. The flag stays set even if the send throws,
        // so a failed register is never retried.
        if (!playRegisterSent.compareAndSet(false, true)) return
        try {
            // The body is the single channel name, with no separator.
            target.send(buildRegisterPacket(MEG_CHANNEL.toByteArray()))
        } catch (_: Throwable) {
            // Send failures are ignored.
        }
    }
}
