// Stand-in for Geyser core (not served here): an entity a Bedrock client sees. It keeps what the client was sent:
// its metadata, the entity properties flushed to it, overridden entity data, its position and whether it is spawned.
package org.geysermc.geyser.entity.type;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.geysermc.geyser.api.entity.data.GeyserEntityDataType;
import org.geysermc.geyser.api.entity.property.BatchPropertyUpdater;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.entity.EntityTypeBase;
import org.geysermc.geyser.entity.properties.GeyserPropertyManager;
import org.geysermc.geyser.entity.spawn.EntitySpawnContext;
import org.geysermc.geyser.session.GeyserSession;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.Pose;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.BooleanEntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.ByteEntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.IntEntityMetadata;

/**
 * Keeps the spawn context's ids and position and records what the client would hold instead of
 * sending packets: metadata goes to a map, and property updates move from the property manager
 * into the sent map only while the entity is valid, which spawnEntity sets before its first flush.
 */
public class Entity {
    protected final GeyserSession session;
    protected final EntityTypeBase<?> definition;
    private final int javaId;
    private final long runtimeId;
    private final UUID uuid;
    private final String identifier;
    protected Vector3f position;
    protected float yaw, pitch, headYaw;
    protected Pose pose = Pose.STANDING;
    protected boolean valid;
    protected final Map<EntityDataType<?>, Object> metadata = new LinkedHashMap<>();
    protected final GeyserPropertyManager propertyManager = new GeyserPropertyManager();
    private final Map<String, Object> sentProperties = new LinkedHashMap<>();
    private final Map<GeyserEntityDataType<?>, Object> overrides = new LinkedHashMap<>();

    public Entity(EntitySpawnContext context) {
        this.session = context.session();
        this.definition = context.definition();
        this.javaId = context.javaId();
        this.runtimeId = context.geyserId();
        this.uuid = context.uuid();
        this.identifier = context.bedrockEntityDefinition() != null ? context.bedrockEntityDefinition().identifier().toString()
            : definition != null ? definition.bedrockIdentifier() : "minecraft:player";
        this.position = context.position();
        this.yaw = context.yaw();
        this.pitch = context.pitch();
        this.headYaw = context.headYaw();
        initializeMetadata();
    }

    protected void initializeMetadata() {
        metadata.put(EntityDataTypes.SCALE, 1f);
        if (definition != null) {
            metadata.put(EntityDataTypes.WIDTH, definition.width());
            metadata.put(EntityDataTypes.HEIGHT, definition.height());
        }
    }

    /** Shows the entity to the client with its metadata and pending properties. */
    public void spawnEntity() {
        // No add-entity packet is sent here, unlike Geyser; only the valid flag and the property
        // flush happen.
        valid = true;
        updateBedrockEntityProperties();
    }

    /**
     * Only clears the flag; Geyser also sends a remove-entity packet.
     */
    public void despawnEntity() { valid = false; }

    /** Sends the properties added since the last update. */
    protected void updateBedrockEntityProperties() {
        if (!valid) return;
        sentProperties.putAll(propertyManager.drain());
    }

    /** Sends the changed metadata; here the metadata map is what the client holds. */
    public void updateBedrockMetadata() {
    }

    /**
     * Only stores the values; isOnGround and teleported are ignored and no move packet is sent,
     * unlike Geyser.
     */
    public void moveAbsolute(Vector3f position, float yaw, float pitch, float headYaw, boolean isOnGround, boolean teleported) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.headYaw = headYaw;
    }

    public <T> void override(GeyserEntityDataType<T> type, T value) { overrides.put(type, value); }

    public <T> void updateProperty(GeyserEntityProperty<T> property, T value) {
        propertyManager.addProperty(property, value);
        updateBedrockEntityProperties();
    }

    public void updatePropertiesBatched(Consumer<BatchPropertyUpdater> consumer, boolean flush) {
        consumer.accept(new BatchPropertyUpdater() {
            @Override
            public <T> void update(GeyserEntityProperty<T> property, T value) { propertyManager.addProperty(property, value); }
        });
        if (flush) updateBedrockEntityProperties();
    }

    public void setFlags(ByteEntityMetadata entityMetadata) { metadata.put(EntityDataTypes.FLAGS, entityMetadata.getPrimitiveValue()); }

    public void setAir(IntEntityMetadata entityMetadata) { metadata.put(EntityDataTypes.AIR_SUPPLY, entityMetadata.getPrimitiveValue()); }

    public void setCustomName(EntityMetadata<Optional<String>, ?> entityMetadata) { metadata.put(EntityDataTypes.NAME, entityMetadata.getValue().orElse("")); }

    public void setCustomNameVisible(BooleanEntityMetadata entityMetadata) { metadata.put(EntityDataTypes.NAMETAG_ALWAYS_SHOW, entityMetadata.getPrimitiveValue()); }

    public void setSilent(BooleanEntityMetadata entityMetadata) {}

    public void setGravity(BooleanEntityMetadata entityMetadata) {}

    public void setPose(Pose pose) { this.pose = pose; }

    public void setFreezing(IntEntityMetadata entityMetadata) { metadata.put(EntityDataTypes.FREEZING_EFFECT_STRENGTH, entityMetadata.getPrimitiveValue()); }

    public int getEntityId() { return javaId; }

    public long getGeyserId() { return runtimeId; }

    public UUID uuid() { return uuid; }

    public String bedrockIdentifier() { return identifier; }

    public Vector3f position() { return position; }

    public boolean isValid() { return valid; }

    /** The entity properties the client holds. */
    public Map<String, Object> bedrockProperties() { return Map.copyOf(sentProperties); }

    public Map<EntityDataType<?>, Object> bedrockMetadata() { return Map.copyOf(metadata); }

    @SuppressWarnings("unchecked")
    public <T> T dataOverride(GeyserEntityDataType<T> type) { return (T) overrides.get(type); }
}
