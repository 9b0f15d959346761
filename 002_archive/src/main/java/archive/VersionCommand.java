/*
 * Handles agent.version by writing the agent's version and build time from VersionInfo as two
 * elements of the response.
 */
package archive;

public class VersionCommand implements AgentCommand {

    @Override
    public void handle (final String command, final XmlElement command_arguments, final XmlWriter w) {

        w.writeElement("version", VersionInfo.getVersion());
        w.writeElement("build-time", VersionInfo.getBuildDate());      
    }

    @Override
    public String getName() {
        return "agent.version";
    }

}
