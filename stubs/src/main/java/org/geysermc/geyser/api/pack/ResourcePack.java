// Stand-in for Geyser's pack API (not served here): a Bedrock resource pack and its manifest header.
package org.geysermc.geyser.api.pack;

import java.util.UUID;

public final class ResourcePack {
    public record Header(String name) {}

    public record Manifest(Header header) {}

    private final UUID uuid;
    private final Manifest manifest;

    public ResourcePack(UUID uuid, String name) {
        this.uuid = uuid;
        this.manifest = new Manifest(new Header(name));
    }

    public UUID uuid() { return uuid; }

    public Manifest manifest() { return manifest; }
}
