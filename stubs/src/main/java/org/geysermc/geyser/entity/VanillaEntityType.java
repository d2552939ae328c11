// Stand-in for Geyser core (not served here): a Java entity type; building it registers it, as Geyser does.
package org.geysermc.geyser.entity;

import java.util.Locale;
import org.geysermc.geyser.entity.type.Entity;
import org.geysermc.geyser.registry.Registries;
import org.geysermc.mcprotocollib.protocol.data.game.entity.type.EntityType;

public final class VanillaEntityType<T extends Entity> extends EntityTypeBase<T> {
    private VanillaEntityType(Builder<T> builder) {
        super(builder);
    }

    public static <T extends Entity> Builder<T> inherited(EntityFactory<T> factory, EntityTypeBase<? super T> parent) {
        return new Builder<>(factory, parent);
    }

    public static final class Builder<T extends Entity> extends EntityTypeBase.Builder<T, Builder<T>> {
        private EntityType type;

        Builder(EntityFactory<T> factory, EntityTypeBase<?> parent) { super(factory, parent); }

        public Builder<T> type(EntityType type) { this.type = type; return this; }

        public VanillaEntityType<T> build() {
            VanillaEntityType<T> definition = new VanillaEntityType<>(this);
            Registries.JAVA_ENTITY_IDENTIFIERS.get().put("minecraft:" + type.name().toLowerCase(Locale.ROOT), definition);
            return definition;
        }
    }
}
