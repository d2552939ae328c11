// Stand-in for MCProtocolLib (not served here): one entity metadata entry (index, type, value).
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

public abstract class EntityMetadata<V, T extends MetadataType<?>> {
    private final int id;
    private final T type;

    protected EntityMetadata(int id, T type) {
        this.id = id;
        this.type = type;
    }

    public int getId() { return id; }

    public T getType() { return type; }

    public abstract V getValue();
}
