/*
 * Rewrites and routes a client session's packets for model traffic. Outgoing interact and attack
 * packets get their entity id remapped through the supplied lookup, and an outgoing register
 * payload is extended with any channels it lacks. Each incoming login packet passes the shared
 * flag to the register send, then runs the server-switch callback. Incoming custom payloads are
 * dispatched by channel to the message, hello or sync callback.
 */
package com.nexomc.scaffolding.extension.meg

import java.util.concurrent.atomic.AtomicBoolean

import org.geysermc.mcprotocollib.network.Session
import org.geysermc.mcprotocollib.network.event.session.PacketSendingEvent
import org.geysermc.mcprotocollib.network.event.session.SessionAdapter
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player.ServerboundAttackPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player.ServerboundInteractPacket

class ModelEnginePayloadListener internal constructor(
    private val interactTarget: (Int) -> Int?,
    private val onMessage: (ModelEngineMessages.Message) -> Unit,
    private val onSync: (ByteArray) -> Unit,
    private val playRegisterSent: AtomicBoolean,
    private val onServerSwitch: () -> Unit,
    private val onHello: (String, String, String) -> Unit,
) : SessionAdapter() {

    override fun packetSending(event: PacketSendingEvent) {
        val packet = event.packet
        // Any exception from the lookup or the rewrite is swallowed, so the original packet is
        // sent and the register check below still runs.
        runCatching {
            when (packet) {
                is ServerboundInteractPacket -> {
                    // A null lookup result leaves the packet unchanged; if the lookup maps 42 to
                    // 7, the sent packet targets entity 7.
                    interactTarget(packet.entityId)?.let { event.packet = packet.withEntityId(it) }
                }
                is ServerboundAttackPacket -> {
                    interactTarget(packet.entityId)?.let { event.packet = packet.withEntityId(it) }
                }
            }
        }
        // Checks the packet captured before any rewrite, not event.packet.
        if (packet !is ServerboundCustomPayloadPacket) return
        val channel = ModelEnginePayloadTap.serverboundGetChannel.invoke(packet).toString()
        if (channel != "minecraft:register") return
        val payload = packet.data
        val payloadAsText = String(payload, Charsets.UTF_8)
        // A plain substring test, so a channel counts as present if its text appears anywhere,
        // even inside a longer name.
        val missingChannels = ModelEnginePayloadTap.CHANNELS.filter { it !in payloadAsText }
        if (missingChannels.isEmpty()) return
        // server-bound minecraft:register payload is \0-separated
        val appended = payloadAsText + missingChannels.joinToString(separator = "\u0000", prefix = "\u0000")
        // For example, "a:b" missing "c:d" becomes "a:b\0c:d".
        event.packet = ModelEnginePayloadTap.buildRegisterPacket(appended.toByteArray(Charsets.UTF_8))
    }

    override fun packetReceived(
        tcpSession: Session,
        packet: Packet
    ) {
        if (packet is ClientboundLoginPacket) {
            ModelEnginePayloadTap.sendRegister(playRegisterSent, tcpSession)
            // Errors from the callback are swallowed.
            runCatching { onServerSwitch() }
        }

        if (packet !is ClientboundCustomPayloadPacket) return
        val channel = ModelEnginePayloadTap.clientboundGetChannel.invoke(packet).toString()
        when (channel) {
            "scaffolding:meg" -> {
                // A payload that fails to decode is dropped; channels not listed here are ignored.
                ModelEngineMessages.decode(packet.data)?.let(onMessage)
            }
            "scaffolding:hello" -> {
                ModelEnginePayloadTap.decodeHello(packet.data)?.let { (id, version, glyphs) ->
                    onHello(id, version, glyphs)
                }
            }
            "scaffolding:sync" -> {
                onSync(packet.data)
            }
        }
    }
}
