// Stand-in for Geyser core (not served here): the entities a session's client sees, by Java id.
package org.geysermc.geyser.session.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import org.geysermc.geyser.entity.type.Entity;
import org.geysermc.geyser.entity.type.player.PlayerEntity;

public final class EntityCache {
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final AtomicLong nextEntityId = new AtomicLong(1);

    public void spawnEntity(Entity entity) {
        if (entities.putIfAbsent(entity.getEntityId(), entity) == null) entity.spawnEntity();
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getEntityId(), entity)) entity.despawnEntity();
    }

    public Entity getEntityByJavaId(int javaId) { return entities.get(javaId); }

    public AtomicLong getNextEntityId() { return nextEntityId; }

    public void forEachPlayerEntity(Consumer<PlayerEntity> consumer) {
        for (Entity entity : entities.values()) if (entity instanceof PlayerEntity player) consumer.accept(player);
    }

    public Collection<Entity> getEntities() { return List.copyOf(entities.values()); }
}
