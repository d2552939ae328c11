// Stand-in for Geyser core (not served here): what an entity is spawned with.
package org.geysermc.geyser.entity.spawn;

import java.util.UUID;
import org.cloudburstmc.math.vector.Vector3f;
import org.geysermc.geyser.entity.BedrockEntityDefinition;
import org.geysermc.geyser.entity.EntityTypeBase;
import org.geysermc.geyser.session.GeyserSession;

public final class EntitySpawnContext {
    final GeyserSession session;
    final EntityTypeBase<?> definition;
    final int javaId;
    final UUID uuid;
    Vector3f position = Vector3f.ZERO;
    float yaw, headYaw, pitch;
    long geyserId;
    BedrockEntityDefinition bedrockEntityDefinition;

    public EntitySpawnContext(GeyserSession session, EntityTypeBase<?> definition, int javaId, UUID uuid) {
        this.session = session;
        this.definition = definition;
        this.javaId = javaId;
        this.uuid = uuid;
    }

    public EntitySpawnContext position(Vector3f position) { this.position = position; return this; }

    public EntitySpawnContext yaw(float yaw) { this.yaw = yaw; return this; }

    public EntitySpawnContext headYaw(float headYaw) { this.headYaw = headYaw; return this; }

    public EntitySpawnContext pitch(float pitch) { this.pitch = pitch; return this; }

    public EntitySpawnContext geyserId(long geyserId) { this.geyserId = geyserId; return this; }

    public EntitySpawnContext bedrockEntityDefinition(BedrockEntityDefinition definition) { this.bedrockEntityDefinition = definition; return this; }

    public GeyserSession session() { return session; }

    public EntityTypeBase<?> definition() { return definition; }

    public int javaId() { return javaId; }

    public UUID uuid() { return uuid; }

    public Vector3f position() { return position; }

    public float yaw() { return yaw; }

    public float headYaw() { return headYaw; }

    public float pitch() { return pitch; }

    public long geyserId() { return geyserId; }

    public BedrockEntityDefinition bedrockEntityDefinition() { return bedrockEntityDefinition; }
}
