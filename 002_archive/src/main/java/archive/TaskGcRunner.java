package archive;

/**
 * Body of the registry's polling thread ("Task: GC"): runs TaskRegistry's poll loop.
 */
class TaskGcRunner implements Runnable {

	public void run() {
		// run returns only when runGcLoop returns, and that ends the thread.
		TaskRegistry.runGcLoop();
	}
}
