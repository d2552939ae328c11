// Stand-in for Geyser's PlatformType (not served here): the platforms Geyser runs on.
package org.geysermc.geyser.api.util;

public enum PlatformType {
    STANDALONE("Standalone"), VELOCITY("Velocity"), BUNGEECORD("BungeeCord"), SPIGOT("Spigot"),
    FABRIC("Fabric"), NEOFORGE("NeoForge"), VIAPROXY("ViaProxy");

    private final String platformName;

    PlatformType(String platformName) { this.platformName = platformName; }

    public String platformName() { return platformName; }
}
