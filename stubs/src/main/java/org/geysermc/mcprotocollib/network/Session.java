// Stand-in for MCProtocolLib (not served here): a connection to the Java server.
package org.geysermc.mcprotocollib.network;

import org.geysermc.mcprotocollib.network.event.session.SessionListener;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.network.packet.PacketProtocol;

public interface Session {
    void addListener(SessionListener listener);

    void send(Packet packet);

    PacketProtocol getPacketProtocol();
}
