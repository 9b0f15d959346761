/*
 * Receives the task.count total, or -1 when the request or parsing fails.
 */
package arc.mf.client.dti.task;

public interface DTITaskCountHandler {

	void counted(int count);
}
