package arc.mf.client.dti.task;

import com.google.gwt.user.client.Timer;

/**
 * Task status handler.
 *
 * @param <T>
 *            task type
 */
public interface DTITaskStatusHandler<T> {

	/**
	 * Task status handler
	 *
	 * @param t
	 *            the timer (from which the repeated status checking can be stop if the task is finished)
	 * @param task
	 *            the task instance. Will be null in case of failure.
	 */
	void status(Timer t, T task);
}
