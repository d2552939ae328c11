// Stand-in for MCProtocolLib (not served here): an entity metadata entry holding an object.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.MetadataType;

public final class ObjectEntityMetadata<V> extends EntityMetadata<V, MetadataType<ObjectEntityMetadata<V>>> {
    private final V value;

    public ObjectEntityMetadata(int id, MetadataType<ObjectEntityMetadata<V>> type, V value) {
        super(id, type);
        this.value = value;
    }

    @Override
    public V getValue() { return value; }
}
