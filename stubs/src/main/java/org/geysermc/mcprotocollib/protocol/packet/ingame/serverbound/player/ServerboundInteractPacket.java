// Stand-in for MCProtocolLib (not served here): the player hitting or using an entity.
package org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player;

import org.geysermc.mcprotocollib.network.packet.Packet;

public final class ServerboundInteractPacket implements Packet {
    private final int entityId;

    public ServerboundInteractPacket(int entityId) { this.entityId = entityId; }

    public int getEntityId() { return entityId; }

    public ServerboundInteractPacket withEntityId(int entityId) { return new ServerboundInteractPacket(entityId); }
}
