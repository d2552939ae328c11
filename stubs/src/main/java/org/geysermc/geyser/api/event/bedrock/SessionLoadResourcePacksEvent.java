// Stand-in for Geyser's event API (not served here): the resource packs about to be sent to a player.
package org.geysermc.geyser.api.event.bedrock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.pack.ResourcePack;
import org.geysermc.geyser.api.pack.option.ResourcePackOption;

public final class SessionLoadResourcePacksEvent {
    private final GeyserConnection connection;
    private final List<ResourcePack> packs;
    private final Map<UUID, List<ResourcePackOption>> options = new HashMap<>();

    public SessionLoadResourcePacksEvent(GeyserConnection connection, List<ResourcePack> packs) {
        this.connection = connection;
        this.packs = new ArrayList<>(packs);
    }

    public GeyserConnection connection() { return connection; }

    public List<ResourcePack> resourcePacks() { return List.copyOf(packs); }

    public boolean unregister(UUID uuid) { return packs.removeIf(p -> p.uuid().equals(uuid)); }

    public boolean registerOptions(UUID uuid, ResourcePackOption... options) {
        if (packs.stream().noneMatch(p -> p.uuid().equals(uuid))) return false;
        this.options.computeIfAbsent(uuid, k -> new ArrayList<>()).addAll(List.of(options));
        return true;
    }

    /** The options registered for a pack, as Geyser applies them when it sends the packs. */
    public List<ResourcePackOption> options(UUID uuid) { return options.getOrDefault(uuid, List.of()); }
}
