// Stand-in for Geyser core (not served here): a player entity and the equipment it wears.
package org.geysermc.geyser.entity.type.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.geyser.entity.spawn.EntitySpawnContext;
import org.geysermc.geyser.entity.type.Entity;
import org.geysermc.geyser.inventory.GeyserItemStack;
import org.geysermc.geyser.session.GeyserSession;
import org.geysermc.mcprotocollib.protocol.data.game.entity.EquipmentSlot;

public class PlayerEntity extends Entity {
    private final String username;
    private final Map<EquipmentSlot, GeyserItemStack> equipment = new ConcurrentHashMap<>();

    public PlayerEntity(GeyserSession session, int javaId, long geyserId, UUID uuid, String username) {
        super(new EntitySpawnContext(session, null, javaId, uuid).geyserId(geyserId));
        this.username = username;
    }

    public String getUsername() { return username; }

    public GeyserItemStack getItemInSlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, GeyserItemStack.EMPTY); }

    public void setItemInSlot(EquipmentSlot slot, GeyserItemStack item) { equipment.put(slot, item); }
}
