// Stand-in for Cloudburst protocol (not served here): the item an entity holds.
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

public final class MobEquipmentPacket implements BedrockPacket {
    private long runtimeEntityId;
    private ItemData item;

    public long getRuntimeEntityId() { return runtimeEntityId; }

    public void setRuntimeEntityId(long runtimeEntityId) { this.runtimeEntityId = runtimeEntityId; }

    public ItemData getItem() { return item; }

    public void setItem(ItemData item) { this.item = item; }
}
