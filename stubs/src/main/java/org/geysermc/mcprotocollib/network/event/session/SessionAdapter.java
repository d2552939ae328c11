// Stand-in for MCProtocolLib (not served here): a listener that ignores what it doesn't override.
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

public abstract class SessionAdapter implements SessionListener {
    @Override
    public void packetReceived(Session session, Packet packet) {}

    @Override
    public void packetSending(PacketSendingEvent event) {}
}
