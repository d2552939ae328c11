// Stand-in for MCProtocolLib (not served here): the player hitting or using an entity.
package org.geysermc.mcprotocollib.protocol.packet.ingame.serverbound.player;

import org.geysermc.mcprotocollib.network.packet.Packet;

public final class ServerboundAttackPacket implements Packet {
    private final int entityId;

    public ServerboundAttackPacket(int entityId) { this.entityId = entityId; }

    public int getEntityId() { return entityId; }

    public ServerboundAttackPacket withEntityId(int entityId) { return new ServerboundAttackPacket(entityId); }
}
