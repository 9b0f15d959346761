package archive;

import java.util.Stack;

/**
 * Executor threads are created on demand and never discarded. Their number grows to the peak count
 * of tasks handed off at once.
 */
public class TaskExecutorPool2 {
	
	/**
	 * Executes a task by finding a worker thread to perform the task on
	 * and handing off to that thread.
	 */
	public static void execute(ProbeTask task_) {
		acquire().assign(task_);
	}

	/**
	 * Finds a TaskExecutor, starting a new one if none is free.
	 */
	private static TaskExecutor2 acquire() {
		synchronized (pool) {
			if (pool.isEmpty()) {
				// Nothing available; create a new thread.
				TaskExecutor2 executor = new TaskExecutor2();
				final Thread t = new Thread(executor, "DTI Task Executor");
				t.start();
				return executor;
			} else {
				// A stack, so the most recently released executor is reused first.
				return (TaskExecutor2) pool.pop();
			}
		}
	}

	/**
	 * Releases a used TaskExecutor back into the pool that it can be reclaimed
	 * when available.
	 */
	protected static void release(TaskExecutor2 executor) {
		synchronized (pool) {
			// Called from the executor's own thread once its task has finished.
			pool.push(executor);
		}
	}


	private static Stack pool = new Stack();
}
