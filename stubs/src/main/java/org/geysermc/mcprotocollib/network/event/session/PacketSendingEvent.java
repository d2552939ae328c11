// Stand-in for MCProtocolLib (not served here): a packet about to be sent; listeners may replace it.
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.packet.Packet;

public final class PacketSendingEvent {
    private Packet packet;

    public PacketSendingEvent(Packet packet) { this.packet = packet; }

    public Packet getPacket() { return packet; }

    public void setPacket(Packet packet) { this.packet = packet; }
}
