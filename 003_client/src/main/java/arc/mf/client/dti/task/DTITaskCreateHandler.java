/*
 * Outcome of DTITask.create: pending, already completed by the server, or failed.
 */
package arc.mf.client.dti.task;

public interface DTITaskCreateHandler<T> {

	void created(T task);

	void completed(T task);

	void failed();
}
