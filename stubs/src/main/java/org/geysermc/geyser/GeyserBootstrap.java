// Stand-in for Geyser core (not served here): the platform Geyser runs on, and its config folder.
package org.geysermc.geyser;

import java.nio.file.Path;

public final class GeyserBootstrap {
    private final Path configFolder;

    public GeyserBootstrap(Path configFolder) { this.configFolder = configFolder; }

    public Path getConfigFolder() { return configFolder; }
}
