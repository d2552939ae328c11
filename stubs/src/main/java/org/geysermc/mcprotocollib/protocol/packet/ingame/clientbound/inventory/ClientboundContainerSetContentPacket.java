// Stand-in for MCProtocolLib (not served here): every slot of a container (0 is the player's inventory).
package org.geysermc.mcprotocollib.protocol.packet.ingame.clientbound.inventory;

import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack;

public final class ClientboundContainerSetContentPacket implements Packet {
    private final int containerId;
    private final ItemStack[] items;

    public ClientboundContainerSetContentPacket(int containerId, ItemStack[] items) {
        this.containerId = containerId;
        this.items = items;
    }

    public int getContainerId() { return containerId; }

    public ItemStack[] getItems() { return items; }
}
