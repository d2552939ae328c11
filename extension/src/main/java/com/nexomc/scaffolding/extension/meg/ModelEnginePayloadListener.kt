/*
 * Rewrites outgoing client packets and dispatches incoming custom payloads for a session, driven
 * by two hooks on the session adapter. When a packet is sent, interact and attack targets are
 * remapped through interactTarget, and any "minecraft:register" payload gains the
 * ModelEnginePayloadTap channels it is missing. When a packet is received, a login packet triggers
 * a register send guarded by the shared playRegisterSent flag, then onServerSwitch. Custom
 * payloads on the scaffolding channels are decoded and routed to onMessage, onHello or onSync.
 */
package com.nexomc.scaffolding.extension.meg

import org.geysermc.mcprotocollib.network.Session
import org.geysermc.mcprotocollib.network.event.session.PacketSendingEvent
import org.geysermc.mcprotocollib.network.event.session.SessionAdapter
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player.ServerboundAttackPacket
import org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player.ServerboundInteractPacket

import java.util.concurrent.atomic.AtomicBoolean

class ModelEnginePayloadListener internal constructor(
    private val interactTarget: (entityId: Int) -> Int?,
    private val onMessage: (ModelEngineMessages.Message) -> Unit,
    private val onSync: (ByteArray) -> Unit,
    private val playRegisterSent: AtomicBoolean,
    private val onServerSwitch: () -> Unit,
    private val onHello: (serverId: String, megVersion: String, glyphsPrefixB64: String) -> Unit,
) : SessionAdapter() {
    override fun packetSending(event: PacketSendingEvent) {
        val packet = event.packet
        // Failures in the remap callback are swallowed, so the register patching below still runs.
        runCatching {
            when (packet) {
                is ServerboundInteractPacket -> interactTarget(packet.entityId)?.let { event.packet = packet.withEntityId(it) }
                is ServerboundAttackPacket -> interactTarget(packet.entityId)?.let { event.packet = packet.withEntityId(it) }
            }
        }
        if (packet !is ServerboundCustomPayloadPacket) return
        val channel = ModelEnginePayloadTap.serverboundGetChannel.invoke(packet).toString()
        if (channel != "minecraft:register") return

        // Append any of our channels that the client's register payload does not list yet
        val data = packet.data
        val decoded = data.toString(Charsets.UTF_8)
        // This is a substring test on the whole payload, so a channel whose name appears inside
        // another listed name counts as present.
        val missing = ModelEnginePayloadTap.CHANNELS.filter { it !in decoded }
        if (missing.isEmpty()) return

        val patched = decoded + missing.joinToString(prefix = "\u0000", separator = "\u0000")
        event.packet = ModelEnginePayloadTap.buildRegisterPacket(patched.toByteArray(Charsets.UTF_8))
    }

    override fun packetReceived(tcpSession: Session, packet: Packet) {
        if (packet is ClientboundLoginPacket) {
            // This runs on every login packet; the register send is given the shared flag.
            ModelEnginePayloadTap.sendRegister(playRegisterSent, tcpSession)
            runCatching { onServerSwitch() }
        }
        if (packet !is ClientboundCustomPayloadPacket) return
        // Payloads on other channels are ignored, and a message or hello that decodes to null is
        // dropped.
        when (ModelEnginePayloadTap.clientboundGetChannel.invoke(packet).toString()) {
            "scaffolding:meg" -> ModelEngineMessages.decode(packet.data)?.let(onMessage)
            "scaffolding:hello" -> ModelEnginePayloadTap.decodeHello(packet.data)
                ?.let { (serverId, megVersion, glyphs) -> onHello(serverId, megVersion, glyphs) }
            "scaffolding:sync" -> onSync(packet.data)
        }
    }
}
