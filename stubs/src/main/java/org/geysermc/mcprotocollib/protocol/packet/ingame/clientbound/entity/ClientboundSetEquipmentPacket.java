// Stand-in for MCProtocolLib (not served here): the equipment another entity wears.
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.entity;

import java.util.List;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.Equipment;

public final class ClientboundSetEquipmentPacket implements Packet {
    private final int entityId;
    private final List<Equipment> equipment;

    public ClientboundSetEquipmentPacket(int entityId, List<Equipment> equipment) {
        this.entityId = entityId;
        this.equipment = equipment;
    }

    public int getEntityId() { return entityId; }

    public List<Equipment> getEquipment() { return equipment; }
}
