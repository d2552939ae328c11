// Stand-in for MCProtocolLib (not served here): the protocol state a connection sends in.
package org.geysermc.mcprotocollib.network.packet;

import org.geysermc.mcprotocollib.protocol.data.ProtocolState;

public final class PacketProtocol {
    private final ProtocolState outboundState = ProtocolState.GAME;

    public ProtocolState getOutboundState() { return outboundState; }
}
