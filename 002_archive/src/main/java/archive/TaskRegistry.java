/*
 * Keeps a static list of tasks, guarded by class-level synchronization, with lookup by task id.
 * The first addTask starts one background thread, and runGcLoop calls checkTimeout on each
 * registered task about once a second.
 */
package archive;

import arc.mf.dti.agent.task.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TaskRegistry {
	private static List tasks = new Vector();
	private static long nextId = 1;
	private static boolean gcRunning = true;
	private static Thread gcThread = null;

	public synchronized static int size() {
		return tasks.size();
	}

	public synchronized static List snapshot() {
		return new ArrayList(tasks);
	}

	public synchronized static Task findTask(long taskId) {
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			Task task = (Task) it.next();

			if (task.getId() == taskId)
				return task;
		}

		return null;
	}

	/**
	 * Registers the task, starting the polling thread on first use.
	 *
	 * @return the registration id.
	 */
	public synchronized static long addTask(Task task) {
		if (gcThread == null) {
			gcThread = new Thread(new TaskGcRunner(), "Task: GC");
			gcThread.start();
		}

		tasks.add(task);

		// The returned number comes from a registry-wide counter starting at 1, not from
		// task.getId().
		return nextId++;
	}

	public synchronized static void removeTask(Task task) {
		tasks.remove(task);
	}

	/**
	 * Polls every registered task once a second.
	 */
	static void runGcLoop() {
		while (gcRunning) {
			try {
				Thread.sleep(1000);
			} catch (Throwable t) {
				// any problem...don't care
			}

			// Iterates over a copy, so tasks added or removed while checkTimeout runs do not
			// disturb the loop.
			for (Iterator it = new ArrayList(tasks).iterator(); it
					.hasNext();) {
				Task t = (Task) it.next();
				t.checkTimeout();
			}

		}
	}
}
