package archive;

import arc.mf.dti.agent.task.Task;

/**
 * task.describe: every task of the agent, or the one with the given id (its task-specific data
 * with get-data, and discarded once it has finished with discard-if-complete).
 */
public class TaskDescribeCommand implements AgentCommand {

	@Override
	public String getName() {
		return "task.describe";
	}

	@Override
	public void execute(String agent, XmlElement args, XmlWriter w) throws Exception {
		// Without an id, every task is written without its data, and get-data and
		// discard-if-complete are ignored.
		if (args.selectValue("id") == null) {
			for (Object task : TaskRegistry.snapshot()) {
				((Task) task).writeXml(w, false);
			}
			return;
		}
		Task task = find(args);
		task.writeXml(w, args.selectBooleanOr("get-data", false));
		if (args.selectBooleanOr("discard-if-complete", false)) {
			// Discarding comes after writing, so the reply still describes the finished task.
			task.removeIfFinished();
		}
	}

	/**
	 * The task with the id given in args; an error when the agent has none.
	 */
	static Task find(XmlElement args) throws Exception {
		Task task = TaskRegistry.findTask(args.selectLong("id"));
		if (task == null) {
			throw new Exception("No task with id " + args.selectValue("id"));
		}
		return task;
	}
}
