// Stand-in for Geyser core (not served here): Geyser's copy of a Java item stack.
package org.geysermc.geyser.inventory;

import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack;
import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponentType;

public final class GeyserItemStack {
    public static final GeyserItemStack EMPTY = new GeyserItemStack(null);

    private final ItemStack stack;

    private GeyserItemStack(ItemStack stack) { this.stack = stack; }

    public static GeyserItemStack from(ItemStack stack) {
        return stack == null || stack.getAmount() <= 0 ? EMPTY : new GeyserItemStack(stack);
    }

    /**
     * Only a null stack counts as empty here; Geyser's own stack also treats air as empty.
     */
    public boolean isEmpty() { return stack == null; }

    public <T> T getComponent(DataComponentType<T> type) {
        return stack == null || stack.getDataComponents() == null ? null : stack.getDataComponents().get(type);
    }
}
