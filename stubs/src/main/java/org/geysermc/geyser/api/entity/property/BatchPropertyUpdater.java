// Stand-in for Geyser's entity property API (not served here): sets several properties in one update.
package org.geysermc.geyser.api.entity.property;

public interface BatchPropertyUpdater {
    <T> void update(GeyserEntityProperty<T> property, T value);
}
