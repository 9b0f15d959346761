package archive;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A thread that runs its submitted tasks through its own task queue
 * and keeps a map of per-thread properties.
 */
@SuppressWarnings("rawtypes")
public class WorkerThread extends Thread {
	/**
	 * Every WorkerThread ever constructed is added here, guarded by the vector's own lock.
	 */
	private static Vector allThreads = new Vector();
	static TaskSink sharedSink;

	private volatile boolean stopped;
	private Map properties = new HashMap();
	private WorkerThread2 taskQueue = null;

	private CallStack output;


	public WorkerThread() {
		super();
		taskQueue = new WorkerThread2(this);
		stopped = false;
		output = null;
		synchronized (allThreads) {
			allThreads.add(this);
		}
	}

	protected void clearProperties() {
		properties.clear();
	}

	public void execute(Runnable task) {
		taskQueue.submit(task);
	}

	/**
	 * Returns null when the calling thread is not a WorkerThread.
	 */
	public static WorkerThread current() {
	    Thread th = Thread.currentThread();
	    if (th instanceof WorkerThread) {
	        return (WorkerThread) th;
	    } else {
	        return null;
	    }
	}
	
	public void setProperty(Object k, Object v) {
		properties.put(k, v);
	}

	/**
	 * Final so that the thread always runs its task queue; submit work through execute.
	 */
	public final void run() {
		taskQueue.run();
	}

	
	public synchronized CallStack getOutput() {
		return output;
	}

	/**
	 * Dumps this thread's output to the string buffer.
	 */
	public void appendOutputTo(StringBuffer buffer) {
		// The output is read once, so a concurrent change cannot turn it null between the check
		// and the use.
		CallStack oldOutput = getOutput();
		if (oldOutput == null)
			return;

		oldOutput.appendTo(buffer);
	}


	public String toString() {
		return ThreadInfo.describe(this);
	}
	
	// Package access: WorkerThread2 sets the flag around each task it runs.
	void setStopped(boolean value) {
		stopped = value;
	}	
}
