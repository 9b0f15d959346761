/*
 * Handles agent.restart by exiting with code 100, which the supervisor's service loop answers by
 * starting a new agent.
 */
package archive;

public class RestartCommand implements AgentCommand {

    @Override
    public String getName() {
        return "agent.restart";
    }

    @Override
    public void handle(String command, XmlElement command_arguments, XmlWriter w) {
        System.exit(100);
    }

}
