// Stand-in for MCProtocolLib (not served here): watches the packets of a connection.
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

public interface SessionListener {
    void packetReceived(Session session, Packet packet);

    void packetSending(PacketSendingEvent event);
}
