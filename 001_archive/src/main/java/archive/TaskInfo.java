/*
 * Parses a task description XML element into its type, start time, state, execution time and
 * progress counts.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.Date;

public class TaskInfo {

	private String type;
	private Date startTime;
	private TaskState state;
	private double execTime;
	private long total;
	private long completed;
	private long failed;

	protected TaskInfo(XmlElement task)
			throws ExSyntaxError, XPath.ExInvalid {

		this.type = task.selectValue("@type");
		this.startTime = task.selectDate("start-time");

		String tmp = task.selectValue("state");
		// Maps the state text to a TaskState. Any value not listed here leaves state null, and
		// this mapping never produces FAILED.
		if (tmp.equals("pending")) {
			this.state = TaskState.PENDING;
		} else if (tmp.equals("executing")) {
			this.state = TaskState.EXECUTING;
		} else if (tmp.equals("complete")) {
			this.state = TaskState.COMPLETE;
		} else if (tmp.equals("abort-pending")) {
			this.state = TaskState.ABORT_PENDING;
		} else if (tmp.equals("aborted")) {
			this.state = TaskState.ABORTED;
		} else if (tmp.equals("suspended")) {
			this.state = TaskState.SUSPENDED;
		}

		this.execTime = task.selectDouble("exec-time");
		// total defaults to -1 when absent, while completed and failed are read without a default.
		this.total = task.selectLongOr("total", -1);
		this.completed = task.selectLong("completed");
		this.failed = task.selectLong("failed");
	}

}
