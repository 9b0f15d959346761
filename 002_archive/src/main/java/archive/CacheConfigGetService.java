/*
 * Agent command "agent.config.cache.get": loads the agent configuration and writes the absolute
 * path of its cache directory inside a configuration element.
 */
package archive;

public class CacheConfigGetService implements AgentCommand {

    @Override
    public void execute(String server, XmlElement request, XmlWriter output) {
        AgentConfig config = AgentConfig.load();
        output.startElement("configuration");
        output.writeElement("cache", config.getCacheDir().getAbsolutePath());
        output.endElement();
    }

    @Override
    public String getName() {
        return "agent.config.cache.get";
    }
}
