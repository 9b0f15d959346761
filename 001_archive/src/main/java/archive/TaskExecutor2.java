package archive;

/**
 * Runs the tasks assigned to it on its own thread and returns itself to the
 * pool after each task.
 */
public class TaskExecutor2 implements Runnable {
	
	public TaskExecutor2() {
		running = true;
		task = null;
	}
	
	
	/** Assign a task to the executor. */	
	public synchronized void assign(ProbeTask task_) {
		task = task_;
		notify();	// Notify the executor
	}
	
	/** Main execution loop. */
	public final synchronized void run() {
		// running is only ever set to true, so each executor thread keeps waiting for work for the
		// life of the process.
		while (running) {
			if (task == null) {
				// Wait for a task to be available.
				try { wait(); } catch (Throwable ignore) {}
			} else {
				// Perform the task.	
				task.perform();
				// The task is cleared before the executor goes back to the pool, so the next
				// assign finds it idle.
				task = null;
				TaskExecutorPool2.release(this);
			}
		}
	}

	
	private boolean running;
	private ProbeTask task;
	
}
