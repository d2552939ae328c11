// Stand-in for MCProtocolLib (not served here): a boolean entity metadata entry.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.MetadataType;

public final class BooleanEntityMetadata extends EntityMetadata<Boolean, MetadataType<BooleanEntityMetadata>> {
    private final boolean value;

    public BooleanEntityMetadata(int id, MetadataType<BooleanEntityMetadata> type, boolean value) {
        super(id, type);
        this.value = value;
    }

    public boolean getPrimitiveValue() { return value; }

    @Override
    public Boolean getValue() { return value; }
}
