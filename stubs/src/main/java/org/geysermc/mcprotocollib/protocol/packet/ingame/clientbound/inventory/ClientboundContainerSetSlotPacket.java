// Stand-in for MCProtocolLib (not served here): one slot of a container (0 is the player's inventory).
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory;

import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack;

public final class ClientboundContainerSetSlotPacket implements Packet {
    private final int containerId;
    private final int slot;
    private final ItemStack item;

    public ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack item) {
        this.containerId = containerId;
        this.slot = slot;
        this.item = item;
    }

    public int getContainerId() { return containerId; }

    public int getSlot() { return slot; }

    public ItemStack getItem() { return item; }
}
