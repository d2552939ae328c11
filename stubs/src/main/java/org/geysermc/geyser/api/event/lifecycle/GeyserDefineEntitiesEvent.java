// Stand-in for Geyser's lifecycle events (not served here): custom entities join the login entity list.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;
import org.geysermc.geyser.registry.Registries;

public final class GeyserDefineEntitiesEvent {
    public void register(CustomEntityDefinition definition) {
        NbtMap identifiers = Registries.BEDROCK_ENTITY_IDENTIFIERS.get();
        List<NbtMap> list = new ArrayList<>(identifiers.getList("idlist", NbtType.COMPOUND));
        list.add(NbtMap.builder().putString("id", definition.identifier().toString()).putString("bid", "")
            .putBoolean("hasspawnegg", false).putInt("rid", list.size() + 1).putBoolean("summonable", false).build());
        Registries.BEDROCK_ENTITY_IDENTIFIERS.set(NbtMap.builder().putList("idlist", NbtType.COMPOUND, list).build());
    }
}
