package archive;

/**
 * task.discard: removes the task with the given id once it has finished; false while it runs.
 */
public class TaskDiscardCommand implements AgentCommand {

	@Override
	public String getName() {
		return "task.discard";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws Exception {
		// An unknown id throws from find, and a task that is still running stays.
		w.writeBooleanElement("discarded", TaskDescribeCommand.find(args).removeIfFinished());
	}
}
