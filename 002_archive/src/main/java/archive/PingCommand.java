/*
 * Handles agent.ping by writing nothing; reaching the handler is the whole reply.
 */
package archive;

public class PingCommand implements AgentCommand {

    @Override
    public String getName() {
        return "agent.ping";
    }

    @Override
    public void handle(String command, XmlElement command_arguments, XmlWriter w) {
        // it's a ping.
    }

}
