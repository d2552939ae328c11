// Stand-in for Geyser's extension API (not served here): an extension and the data folder Geyser gives it.
package org.geysermc.geyser.api.extension;

import java.nio.file.Path;
import org.geysermc.geyser.GeyserImpl;

public interface Extension {
    default Path dataFolder() {
        return GeyserImpl.getInstance().dataFolderOf(this);
    }
}
