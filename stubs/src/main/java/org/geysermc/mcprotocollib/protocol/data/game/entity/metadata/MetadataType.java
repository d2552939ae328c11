// Stand-in for MCProtocolLib (not served here): the type of an entity metadata entry.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

public final class MetadataType<M extends EntityMetadata<?, ?>> {
    private final String name;

    public MetadataType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
