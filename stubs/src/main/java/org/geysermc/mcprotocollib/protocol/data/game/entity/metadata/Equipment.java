// Stand-in for MCProtocolLib (not served here): an item in an equipment slot.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import org.geysermc.mcprotocollib.protocol.data.game.entity.EquipmentSlot;
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack;

public record Equipment(EquipmentSlot slot, ItemStack item) {
}
