// Stand-in for Geyser core (not served here): a session's connection to the Java server. Packets handed to
// receive() arrive as if the server sent them (Geyser translates them first, then the listeners see them);
// what the session sends passes the listeners and is kept in sent().
package org.geysermc.geyser.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.event.session.PacketSendingEvent;
import org.geysermc.mcprotocollib.network.event.session.SessionListener;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.network.packet.PacketProtocol;

public final class DownstreamSession {
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Packet> sent = new CopyOnWriteArrayList<>();
    private final PacketProtocol protocol = new PacketProtocol();
    private final Consumer<Packet> translator;

    private final Session session = new Session() {
        @Override
        public void addListener(SessionListener listener) { listeners.add(listener); }

        @Override
        public void send(Packet packet) {
            PacketSendingEvent event = new PacketSendingEvent(packet);
            for (SessionListener listener : listeners) listener.packetSending(event);
            sent.add(event.getPacket());
        }

        @Override
        public PacketProtocol getPacketProtocol() { return protocol; }
    };

    DownstreamSession(Consumer<Packet> translator) { this.translator = translator; }

    public Session getSession() { return session; }

    public void receive(Packet packet) {
        translator.accept(packet);
        for (SessionListener listener : listeners) listener.packetReceived(session, packet);
    }

    public List<Packet> sent() { return sent; }
}
