// Stand-in for Cloudburst protocol (not served here): a Bedrock item stack.
package org.cloudburstmc.protocol.bedrock.data.inventory;

public final class ItemData {
    public static final ItemData AIR = new ItemData(new ItemDefinition("minecraft:air"), 0);

    private final ItemDefinition definition;
    private final int count;

    /**
     * Cloudburst's ItemData is built with ItemData.builder() instead of this public constructor.
     */
    public ItemData(ItemDefinition definition, int count) {
        this.definition = definition;
        this.count = count;
    }

    public ItemDefinition getDefinition() { return definition; }

    public boolean isNull() { return count <= 0 || definition.getIdentifier().equals("minecraft:air"); }
}
