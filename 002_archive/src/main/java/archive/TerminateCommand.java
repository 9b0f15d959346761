/*
 * Handles agent.terminate by exiting with code 101, which makes the supervisor stop without a
 * restart.
 */
package archive;

public class TerminateCommand implements AgentCommand {

    @Override
    public void handle(String command, XmlElement command_arguments, XmlWriter w) {
        System.exit(101);
    }

    @Override
    public String getName() {
        return "agent.terminate";
    }

}
