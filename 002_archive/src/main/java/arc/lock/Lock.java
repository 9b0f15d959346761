package arc.lock;

/**
 * A lock that is not owned by a thread: one thread may take it and another release it, as when a
 * read is started by the caller and finished on a reader thread.
 */
public class Lock {

	private boolean locked = false;

	public synchronized void lock() {
		while (locked) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		locked = true;
	}

	public synchronized void unlock() {
		locked = false;
		notifyAll();
	}
}
