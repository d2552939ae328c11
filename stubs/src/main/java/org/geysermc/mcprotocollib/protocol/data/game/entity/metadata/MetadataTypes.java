// Stand-in for MCProtocolLib (not served here): the entity metadata types the display entities read.
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import java.util.Optional;
import org.cloudburstmc.math.imaginary.Quaternionf;
import org.cloudburstmc.math.vector.Vector3f;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.BooleanEntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ByteEntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.IntEntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ObjectEntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.item.ItemStack;

/**
 * Only nine types are declared here, each holding only a name; MCProtocolLib declares many more.
 */
public final class MetadataTypes {
    public static final MetadataType<ByteEntityMetadata> BYTE = new MetadataType<>("byte");
    public static final MetadataType<IntEntityMetadata> INT = new MetadataType<>("int");
    public static final MetadataType<BooleanEntityMetadata> BOOLEAN = new MetadataType<>("boolean");
    /**
     * Holds an Optional<String> here, not an Adventure Component as in MCProtocolLib.
     */
    public static final MetadataType<ObjectEntityMetadata<Optional<String>>> OPTIONAL_COMPONENT = new MetadataType<>("optional_component");
    public static final MetadataType<ObjectEntityMetadata<Pose>> POSE = new MetadataType<>("pose");
    public static final MetadataType<ObjectEntityMetadata<Vector3f>> VECTOR3 = new MetadataType<>("vector3");
    public static final MetadataType<ObjectEntityMetadata<Quaternionf>> QUATERNION = new MetadataType<>("quaternion");
    public static final MetadataType<IntEntityMetadata> BLOCK_STATE = new MetadataType<>("block_state");
    public static final MetadataType<ObjectEntityMetadata<ItemStack>> ITEM_STACK = new MetadataType<>("item_stack");

    private MetadataTypes() {}
}
