// Stand-in for Geyser core (not served here): an entity type whose metadata translators follow the Java metadata order.
package org.geysermc.geyser.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.entity.spawn.EntitySpawnContext;
import org.geysermc.geyser.entity.type.Entity;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata;
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.MetadataType;

public class EntityTypeBase<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntitySpawnContext context);
    }

    /** One metadata slot: its type and translator, both null for a slot that is kept but not translated. */
    protected record Translator(MetadataType<?> type, BiConsumer<Entity, EntityMetadata<?, ?>> translate) {}

    private final EntityFactory<T> factory;
    private final List<Translator> translators;
    private final String bedrockIdentifier;
    private final float width, height;

    protected EntityTypeBase(Builder<T, ?> builder) {
        this.factory = builder.factory;
        this.translators = List.copyOf(builder.translators);
        this.bedrockIdentifier = builder.bedrockIdentifier;
        this.width = builder.width;
        this.height = builder.height;
    }

    public static <T extends Entity> BaseBuilder<T> baseBuilder(Class<T> type) { return new BaseBuilder<>(null); }

    public static <T extends Entity> BaseBuilder<T> baseInherited(Class<T> type, EntityTypeBase<? super T> parent) {
        return new BaseBuilder<>(parent);
    }

    public EntityFactory<T> factory() { return factory; }

    public String bedrockIdentifier() { return bedrockIdentifier; }

    public float width() { return width; }

    public float height() { return height; }

    /** Runs the translator of [metadata]'s slot on [entity]; a mismatched type is logged and skipped, as Geyser does. */
    public void translateMetadata(Entity entity, EntityMetadata<?, ?> metadata) {
        if (metadata.getId() >= translators.size()) return;
        Translator translator = translators.get(metadata.getId());
        if (translator.translate() == null) return;
        if (translator.type() != metadata.getType()) {
            org.geysermc.geyser.GeyserImpl.getInstance().getLogger().warning("Metadata " + metadata.getId() + " is " + metadata.getType() + ", expected " + translator.type());
            return;
        }
        translator.translate().accept(entity, metadata);
    }

    public static final class BaseBuilder<T extends Entity> extends Builder<T, BaseBuilder<T>> {
        BaseBuilder(EntityTypeBase<?> parent) { super(null, parent); }

        public EntityTypeBase<T> build() { return new EntityTypeBase<>(this); }
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Entity, B extends Builder<T, B>> {
        final EntityFactory<T> factory;
        final List<Translator> translators = new ArrayList<>();
        String bedrockIdentifier;
        float width, height;

        protected Builder(EntityFactory<T> factory, EntityTypeBase<?> parent) {
            this.factory = factory;
            if (parent != null) {
                translators.addAll(parent.translators);
                bedrockIdentifier = parent.bedrockIdentifier;
                width = parent.width;
                height = parent.height;
            }
        }

        public <M extends EntityMetadata<?, ?>> B addTranslator(MetadataType<M> type, BiConsumer<T, M> translate) {
            translators.add(new Translator(type, (entity, metadata) -> translate.accept((T) entity, (M) metadata)));
            return (B) this;
        }

        /** Keeps a metadata slot without translating it. */
        public B addTranslator(MetadataType<?> type) {
            translators.add(new Translator(type, null));
            return (B) this;
        }

        public B bedrockIdentifier(String identifier) { this.bedrockIdentifier = identifier; return (B) this; }

        public B width(float width) { this.width = width; return (B) this; }

        public B height(float height) { this.height = height; return (B) this; }

        /** Declares a Bedrock entity property; the client is sent its values as they are set. */
        public B property(GeyserEntityProperty<?> property) { return (B) this; }
    }
}
