// Stand-in for MCProtocolLib (not served here): a plugin message on a channel.
package org.geysermc.mcprotocollib.protocol.packet.common.clientbound;

import net.kyori.adventure.key.Key;
import org.geysermc.mcprotocollib.network.packet.Packet;

public final class ClientboundCustomPayloadPacket implements Packet {
    private final Key channel;
    private final byte[] data;

    public ClientboundCustomPayloadPacket(Key channel, byte[] data) {
        this.channel = channel;
        this.data = data;
    }

    public Key getChannel() { return channel; }

    public byte[] getData() { return data; }
}
