// Stand-in for Geyser's command API (not served here): an extension command and its builder.
package org.geysermc.geyser.api.command;

import java.util.List;
import org.geysermc.geyser.api.extension.Extension;
import org.geysermc.geyser.api.util.TriState;

/**
 * Command built through the builder; run checks the source type before calling the executor.
 */
public final class Command {
    public interface CommandExecutor<T extends CommandSource> {
        void execute(T source, Command command, String[] args);
    }

    private final Builder<?> spec;

    private Command(Builder<?> spec) { this.spec = spec; }

    /**
     * The extension argument is ignored.
     */
    public static Builder<CommandSource> builder(Extension extension) { return new Builder<>(); }

    public String name() { return spec.name; }

    public List<String> aliases() { return spec.aliases; }

    public boolean isPlayerOnly() { return spec.playerOnly; }

    /** Runs the command for [source]: false when the source is not of the command's source type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean run(CommandSource source, String[] args) {
        if (!spec.source.isInstance(source)) return false;
        ((CommandExecutor) spec.executor).execute(source, this, args);
        return true;
    }

    public static final class Builder<T extends CommandSource> {
        private String name;
        private List<String> aliases = List.of();
        private Class<?> source = CommandSource.class;
        private boolean playerOnly;
        private CommandExecutor<?> executor;

        public Builder<T> name(String name) { this.name = name; return this; }

        public Builder<T> aliases(List<String> aliases) { this.aliases = aliases; return this; }

        @SuppressWarnings("unchecked")
        public <S extends CommandSource> Builder<S> source(Class<S> source) { this.source = source; return (Builder<S>) this; }

        public Builder<T> playerOnly(boolean playerOnly) { this.playerOnly = playerOnly; return this; }

        /**
         * Description and permissions are ignored, unlike Geyser, which keeps them.
         */
        public Builder<T> description(String description) { return this; }

        public Builder<T> permission(String permission) { return this; }

        public Builder<T> permission(String permission, TriState defaultValue) { return this; }

        public Builder<T> executor(CommandExecutor<T> executor) { this.executor = executor; return this; }

        public Command build() { return new Command(this); }
    }
}
