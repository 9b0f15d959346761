/*
 * Carries a task's remote generation and sequence id so a separate thread can ask the server to
 * abort that task.
 */
package archive;

class AbortRunnable implements Runnable {

	final ServiceExecuteTask task;

	final int generation;

	final long id;

	AbortRunnable(ServiceExecuteTask task, int g, long i) {
		this.task = task;
		this.generation = g;
		this.id = i;
	}

	@Override
	public void run() {
		task.abortRemote(this.generation, this.id);
	}
}
