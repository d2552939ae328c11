// Stand-in for Geyser core (not served here): the own player's worn equipment.
package org.geysermc.geyser.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.mcprotocollib.protocol.data.game.entity.EquipmentSlot;

public final class PlayerInventory {
    private final Map<EquipmentSlot, GeyserItemStack> equipment = new ConcurrentHashMap<>();

    public Map<EquipmentSlot, GeyserItemStack> getEquipment() { return equipment; }
}
