// Stand-in for MCProtocolLib (not served here): a int entity metadata entry.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.MetadataType;

public final class IntEntityMetadata extends EntityMetadata<Integer, MetadataType<IntEntityMetadata>> {
    private final int value;

    public IntEntityMetadata(int id, MetadataType<IntEntityMetadata> type, int value) {
        super(id, type);
        this.value = value;
    }

    public int getPrimitiveValue() { return value; }

    @Override
    public Integer getValue() { return value; }
}
