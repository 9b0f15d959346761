package archive;

/**
 * A command of the local agent: it answers the service of the same name posted to /__svc__
 * (see ServiceHandler). A command overrides either handle or execute, the two names the commands
 * use; each default delegates to the other, so a command that overrides neither recurses.
 */
public interface AgentCommand {

    /**
     * The service name the command answers, e.g. "agent.ping".
     */
    public String getName();

    /**
     * Runs the command. agent names the route (the calling server's session) the request came
     * through, or is null; args holds the service arguments; the content of the reply's result
     * element is written to w.
     */
    public default void handle(String agent, XmlElement args, XmlWriter w) throws Throwable {
        // Each default calls the other, so a command written against either name still runs when a
        // caller uses the other.
        execute(agent, args, w);
    }

    /**
     * Same as handle.
     */
    public default void execute(String agent, XmlElement args, XmlWriter w) throws Throwable {
        // Callers may use either name; both end in the one method the command overrides.
        handle(agent, args, w);
    }

}
