// Stand-in for Geyser's lifecycle events (not served here): extensions register their commands.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import org.geysermc.geyser.api.command.Command;

public final class GeyserDefineCommandsEvent {
    private final List<Command> commands = new ArrayList<>();

    public void register(Command command) { commands.add(command); }

    public List<Command> commands() { return commands; }
}
