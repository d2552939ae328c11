// Stand-in for Geyser core (not served here): Java item stacks to Bedrock items.
package org.geysermc.geyser.translator.item;

import net.kyori.adventure.key.Key;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemDefinition;
import org.geysermc.geyser.registry.Registries;
import org.geysermc.geyser.session.GeyserSession;
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack;
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponentTypes;

public final class ItemTranslator {
    private ItemTranslator() {}

    /** The custom item registered for the stack's item model, else the vanilla item; air when neither is known. */
    public static ItemData translateToBedrock(GeyserSession session, ItemStack stack) {
        if (stack == null || stack.getAmount() <= 0) return ItemData.AIR;
        Key model = stack.getDataComponents() == null ? null : stack.getDataComponents().get(DataComponentTypes.ITEM_MODEL);
        String identifier = model == null ? null : Registries.CUSTOM_ITEMS.get().get(model.asString());
        if (identifier == null) identifier = Registries.JAVA_ITEMS.get().get(stack.getId());
        return identifier == null ? ItemData.AIR : new ItemData(new ItemDefinition(identifier), stack.getAmount());
    }
}
