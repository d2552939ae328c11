// Stand-in for MCProtocolLib (not served here): a byte entity metadata entry.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type;

import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.MetadataType;

public final class ByteEntityMetadata extends EntityMetadata<Byte, MetadataType<ByteEntityMetadata>> {
    private final byte value;

    public ByteEntityMetadata(int id, MetadataType<ByteEntityMetadata> type, byte value) {
        super(id, type);
        this.value = value;
    }

    public byte getPrimitiveValue() { return value; }

    @Override
    public Byte getValue() { return value; }
}
