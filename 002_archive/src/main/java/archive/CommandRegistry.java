package archive;

import java.util.HashMap;
import java.util.Map;

/**
 * The agent's commands, keyed by service name; ServiceHandler looks the posted service up here.
 */
public class CommandRegistry {

    /**
     * Every access locks the map itself, so registering and lookups may run on different threads.
     */
    private static Map commands;

    static {
        commands = new HashMap();
    }

    /**
     * Registering a name that is already present replaces the earlier command.
     */
    public static void register(AgentCommand command) {
        synchronized (CommandRegistry.commands) {
            CommandRegistry.commands.put(command.getName(), command);
        }
    }

    /**
     * Returns the command of the given service name, or null if there is none.
     */
    public static AgentCommand lookup(String name) {
        synchronized (CommandRegistry.commands) {
            // The cast holds because register only puts AgentCommand values.
            return (AgentCommand) CommandRegistry.commands.get(name);
        }
    }

}
