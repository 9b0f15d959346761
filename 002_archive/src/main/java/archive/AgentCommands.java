/*
 * Registers eight agent commands with CommandRegistry: version, ping, restart and terminate, and
 * four task commands (describe, count, abort, discard).
 */
package archive;

public class AgentCommands {

    public static void registerAgentCommands() {
        CommandRegistry.register(new VersionCommand());
        CommandRegistry.register(new PingCommand());
        CommandRegistry.register(new RestartCommand());
        CommandRegistry.register(new TerminateCommand());
        CommandRegistry.register(new TaskDescribeCommand());
        CommandRegistry.register(new TaskCountCommand());
        CommandRegistry.register(new TaskAbortCommand());
        CommandRegistry.register(new TaskDiscardCommand());
    }
}
