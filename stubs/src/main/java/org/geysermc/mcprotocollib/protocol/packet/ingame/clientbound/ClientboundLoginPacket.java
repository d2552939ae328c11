// Stand-in for MCProtocolLib (not served here): the Java server's login into the game (also sent on a server switch).
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound;

import org.geysermc.mcprotocollib.network.packet.Packet;

/**
 * Only the entity id; the library packet carries more.
 */
public final class ClientboundLoginPacket implements Packet {
    private final int entityId;

    public ClientboundLoginPacket(int entityId) { this.entityId = entityId; }

    public int getEntityId() { return entityId; }
}
