/*
 * Callback for task.discard; a request error gives id -1 and false.
 */
package arc.mf.client.dti.task;

public interface DTITaskDiscardHandler {

	void discarded(long id, boolean yes);
}
