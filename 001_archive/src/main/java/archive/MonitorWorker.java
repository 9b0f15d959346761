/*
 * Pooled thread body that runs one assigned TaskStatusPoller loop or TaskMonitor wait at a time.
 * When the job ends, the worker returns itself to that class's idle pool and sleeps until the next
 * assign.
 */
package archive;

class MonitorWorker implements Runnable {

	private boolean stopped;
	private TaskStatusPoller monitor;
	private TaskMonitor taskMonitor;

	public MonitorWorker() {

		this.stopped = false;
	}

	@Override
	public synchronized void run() {

		while (!stopped) {

			if (monitor != null) {
				try {
					monitor.pollLoop();
				} finally {
					monitor = null;
					TaskStatusPoller.releaseThread(this);
				}
			} else if (taskMonitor != null) {
				try {
					taskMonitor.awaitStop();
				} finally {
					taskMonitor = null;
					TaskMonitor.release(this);
				}
			} else {
				try {
					// wait releases this lock so that assign can enter and notify; while a job
					// runs, assign blocks on the lock.
					wait();
				} catch (Throwable ign) {
				}
			}
		}
	}

	public synchronized void assign(TaskStatusPoller monitor) {

		this.monitor = monitor;
		notifyAll();
	}

	public synchronized void assign(TaskMonitor monitor) {

		this.taskMonitor = monitor;
		notifyAll();
	}
}
