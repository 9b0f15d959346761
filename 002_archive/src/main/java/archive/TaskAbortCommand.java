package archive;

/**
 * task.abort: asks the task with the given id to abort; false when it has already finished.
 */
public class TaskAbortCommand implements AgentCommand {

	@Override
	public String getName() {
		return "task.abort";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws Exception {
		// An unknown id throws from find rather than answering false.
		w.writeBooleanElement("aborted", TaskDescribeCommand.find(args).abort());
	}
}
