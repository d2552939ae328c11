// Stand-in for Geyser core (not served here): the running Geyser instance.
package org.geysermc.geyser;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.geysermc.geyser.api.extension.Extension;
import org.geysermc.geyser.api.util.PlatformType;

public final class GeyserImpl {
    private static volatile GeyserImpl instance;

    private final PlatformType platformType;
    private final GeyserLogger logger;
    private final GeyserBootstrap bootstrap;
    private final Map<Extension, Path> dataFolders = new ConcurrentHashMap<>();
    private final AtomicInteger reloads = new AtomicInteger();

    private GeyserImpl(PlatformType platformType, Path configFolder, boolean debug) {
        this.platformType = platformType;
        this.logger = new GeyserLogger(debug);
        this.bootstrap = new GeyserBootstrap(configFolder);
    }

    /** Starts (or restarts) Geyser on [platformType] with its config in [configFolder]. */
    public static GeyserImpl start(PlatformType platformType, Path configFolder, boolean debug) {
        instance = new GeyserImpl(platformType, configFolder, debug);
        return instance;
    }

    public static GeyserImpl getInstance() { return instance; }

    public PlatformType platformType() { return platformType; }

    public GeyserLogger getLogger() { return logger; }

    public GeyserBootstrap getBootstrap() { return bootstrap; }

    /** Geyser's reload: here it is logged and counted, as the packs and mappings are read on the next start. */
    public void reloadGeyser() {
        reloads.incrementAndGet();
        logger.info("Reloading Geyser");
    }

    public int reloadCount() { return reloads.get(); }

    public Path dataFolderOf(Extension extension) { return dataFolders.get(extension); }

    public void setDataFolder(Extension extension, Path folder) { dataFolders.put(extension, folder); }
}
