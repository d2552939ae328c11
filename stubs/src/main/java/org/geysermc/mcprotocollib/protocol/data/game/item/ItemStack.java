// Stand-in for MCProtocolLib (not served here): a Java item stack with its data components.
package org.geysermc.mcprotocollib.protocol.data.game.item;

import org.geysermc.mcprotocollib.protocol.data.game.item.component.DataComponents;

public final class ItemStack {
    private final int id;
    private final int amount;
    private final DataComponents dataComponents;

    public ItemStack(int id, int amount, DataComponents dataComponents) {
        this.id = id;
        this.amount = amount;
        this.dataComponents = dataComponents;
    }

    public int getId() { return id; }

    public int getAmount() { return amount; }

    public DataComponents getDataComponents() { return dataComponents; }
}
