package archive;

/**
 * task.count: how many tasks the agent holds.
 */
public class TaskCountCommand implements AgentCommand {

	@Override
	public String getName() {
		return "task.count";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) {
		// Finished tasks are counted too, until they are discarded.
		w.writeIntElement("total", TaskRegistry.size());
	}
}
