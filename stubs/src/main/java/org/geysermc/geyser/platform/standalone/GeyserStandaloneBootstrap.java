// Stand-in for Geyser standalone (not served here): does Geyser's part for one extension and no more. It reads
// extension.yml from the extension's jar (or classes folder), loads its main class, gives it extensions/<id> under
// the config folder, fires the lifecycle events to its @Subscribe methods, runs console lines "<id> <command>"
// through the registered commands and fires GeyserShutdownEvent on "stop" or the end of input.
package org.geysermc.geyser.platform.standalone;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.geysermc.event.subscribe.Subscribe;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.command.Command;
import org.geysermc.geyser.api.command.CommandSource;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.bedrock.SessionLoginEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCommandsEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserPostInitializeEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserPreInitializeEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserShutdownEvent;
import org.geysermc.geyser.api.extension.Extension;
import org.geysermc.geyser.api.util.PlatformType;
import org.geysermc.geyser.session.GeyserSession;

/**
 * start fires the lifecycle events in a fixed order and copies the defined commands only after the
 * commands event, so runCommand finds none before then; runCommand matches the first word to the
 * extension id and the second to a command name or alias.
 */
public final class GeyserStandaloneBootstrap {
    /** The console, as a command source: it prints what it is sent. */
    public static final CommandSource CONSOLE = message -> GeyserImpl.getInstance().getLogger().info(message);

    private final GeyserImpl geyser;
    private final Extension extension;
    private final String id;
    private final GeyserDefineEntityPropertiesEvent entityProperties = new GeyserDefineEntityPropertiesEvent();
    private final List<Command> commands = new ArrayList<>();

    private GeyserStandaloneBootstrap(GeyserImpl geyser, Extension extension, String id) {
        this.geyser = geyser;
        this.extension = extension;
        this.id = id;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: java -jar geyser-stand-in.jar <extension jar>");
            return;
        }
        GeyserStandaloneBootstrap geyser = start(Path.of(args[0]), Path.of("").toAbsolutePath(), PlatformType.STANDALONE);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            if (!line.isBlank() && !geyser.runCommand(CONSOLE, line.trim())) geyser.geyser.getLogger().warning("Unknown command: " + line.trim());
        }
        geyser.shutdown();
    }

    /** Loads the extension at [extensionPath] and starts it as Geyser does on [platform], with [configFolder] as the working folder. */
    public static GeyserStandaloneBootstrap start(Path extensionPath, Path configFolder, PlatformType platform) throws Exception {
        GeyserImpl geyser = GeyserImpl.start(platform, configFolder, false);
        URLClassLoader loader = new URLClassLoader(new URL[] {extensionPath.toUri().toURL()}, GeyserStandaloneBootstrap.class.getClassLoader());
        Map<String, String> description = new HashMap<>();
        try (InputStream in = loader.findResource("extension.yml").openStream()) {
            // Reads only unindented "key: value" lines and strips quotes, not full YAML as Geyser
            // does.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith(" ")) description.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().replace("\"", ""));
            }
        }
        String id = description.get("id");
        Extension extension = (Extension) loader.loadClass(description.get("main")).getConstructor().newInstance();
        Path dataFolder = configFolder.resolve("extensions").resolve(id);
        Files.createDirectories(dataFolder);
        geyser.setDataFolder(extension, dataFolder);
        geyser.getLogger().info("Loading extension " + description.get("name") + " v" + description.get("version"));

        GeyserStandaloneBootstrap bootstrap = new GeyserStandaloneBootstrap(geyser, extension, id);
        bootstrap.fire(new GeyserPreInitializeEvent());
        bootstrap.fire(new GeyserDefineEntitiesEvent());
        bootstrap.fire(bootstrap.entityProperties);
        GeyserDefineCommandsEvent commands = new GeyserDefineCommandsEvent();
        bootstrap.fire(commands);
        bootstrap.commands.addAll(commands.commands());
        bootstrap.fire(new GeyserPostInitializeEvent());
        geyser.getLogger().info("Enabled extension " + description.get("name") + " (" + bootstrap.commands.size() + " commands)");
        return bootstrap;
    }

    public GeyserDefineEntityPropertiesEvent entityProperties() { return entityProperties; }

    /** Hands [event] to each of the extension's @Subscribe methods that takes it. */
    public void fire(Object event) {
        for (Method method : extension.getClass().getMethods()) {
            if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                || !method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(extension, event);
            } catch (InvocationTargetException e) {
                geyser.getLogger().error("Extension failed on " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A Bedrock player joins: the session is made and SessionLoginEvent fired. */
    public GeyserSession connect(String username, String xuid) {
        GeyserSession session = new GeyserSession(username, xuid);
        fire(new SessionLoginEvent(session));
        return session;
    }

    /** Runs "<id> <command> [args]" for [source]; false when no such command is registered. */
    public boolean runCommand(CommandSource source, String line) {
        String[] words = line.split("\\s+");
        if (words.length < 2 || !words[0].equals(id)) return false;
        for (Command command : commands) {
            if (!command.name().equals(words[1]) && !command.aliases().contains(words[1])) continue;
            if (command.isPlayerOnly() && !(source instanceof GeyserConnection)) {
                source.sendMessage("This command can only be run by a player.");
            } else if (!command.run(source, Arrays.copyOfRange(words, 2, words.length))) {
                source.sendMessage("You can't run this command.");
            }
            return true;
        }
        return false;
    }

    public void shutdown() {
        fire(new GeyserShutdownEvent());
        geyser.getLogger().info("Geyser stopped");
    }
}
