/*
 * Agent command "agent.config.cache.unset": sets the agent configuration's cache directory to null
 * and writes no output.
 */
package archive;

public class CacheConfigUnsetService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) {
        AgentConfig config = AgentConfig.load();
        config.setCacheDir(null);
    }

    @Override
    public String getName() {
        return "agent.config.cache.unset";
    }
}
