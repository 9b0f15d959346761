/*
 * Callback for task.abort; a request error gives id -1 and false.
 */
package arc.mf.client.dti.task;

public interface DTITaskAbortHandler {

	void aborted(long id, boolean yes);
}
