// Stand-in for Geyser core (not served here): Geyser's console logger; keeps what it logged.
package org.geysermc.geyser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GeyserLogger {
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final boolean debug;

    public GeyserLogger(boolean debug) { this.debug = debug; }

    public void info(String message) { log("INFO", message, true); }

    public void warning(String message) { log("WARN", message, true); }

    public void error(String message) { log("ERROR", message, true); }

    public void error(String message, Throwable error) {
        log("ERROR", message + ": " + error, true);
        error.printStackTrace(System.out);
    }

    public void debug(String message) { log("DEBUG", message, debug); }

    /** Every line logged so far, colour codes removed, as "LEVEL message". */
    public List<String> lines() { return lines; }

    private void log(String level, String message, boolean print) {
        String line = level + " " + message.replaceAll("\u00A7.", "");
        lines.add(line);
        if (print) System.out.println("[" + level + "] " + message.replaceAll("\u00A7.", ""));
    }
}
