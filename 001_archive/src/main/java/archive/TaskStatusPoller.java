/*
 * Polls a server task's description at a fixed interval on a pooled worker thread and passes each
 * TaskInfo to a TaskObserver. finish starts polling only once: it calls onStart and hands this
 * poller to an idle or new MonitorWorker. stop ends the loop only once: it calls onEnd and wakes
 * the waiting thread. The idle worker stack is static and shared by all pollers.
 */
package archive;

import java.util.Stack;

public class TaskStatusPoller implements Handle {

	private static Stack idleThreads = new Stack<>();

	private ServerSession session;
	private long taskId;
	private long instanceId;
	private boolean stopped;
	private boolean finished;
	private long pollInterval;
	private TaskObserver listener;

	public TaskStatusPoller(ServerSession session, long taskId, long instanceId,
			long pollInterval, TaskObserver listener) {

		this.session = session;
		this.taskId = taskId;
		this.instanceId = instanceId;
		this.stopped = false;
		this.finished = false;
		this.pollInterval = pollInterval;
		this.listener = listener;
	}

	public synchronized void finish() {

		if (finished) {
			return;
		}
		finished = true;

		listener.onStart();
		submitMonitor(this);
	}

	final synchronized void pollLoop() {

		while (!stopped) {
			try {
				// wait releases the lock so that stop can enter and notify. The first query
				// therefore comes one interval after the loop starts.
				wait(pollInterval);
			} catch (Throwable ign) {
			}
			if (stopped) {
				break;
			}
			queryTask();
		}
	}

	private static void submitMonitor(TaskStatusPoller m) {

		MonitorWorker a = null;

		synchronized (idleThreads) {
			if (idleThreads.isEmpty()) {
				a = new MonitorWorker();
				new Thread(a, "Service Status Monitor").start();
			} else {
				a = (MonitorWorker) idleThreads.pop();
			}
			a.assign(m);
		}
	}

	// Called from MonitorWorker
	static void releaseThread(MonitorWorker a) {
		synchronized (idleThreads) {
			idleThreads.add(a);
		}
	}

	public synchronized void stop() {

		if (stopped) {
			return;
		}
		stopped = true;
		listener.onEnd();
		notifyAll();
	}

	private void queryTask() {

		try {

			// Each query uses a fresh copy of the session and closes it afterwards. Any error, or
			// an answer with no task element, silently skips that round.
			ServerSession ss = session.copySession(true);
			try {

				XmlStringWriter w = new XmlStringWriter();
				w.add("id", new String[] { "gen", String.valueOf(taskId) },
						instanceId);
				w.addFlag("if-possible", true);
				XmlElement task = ss.call("system.session.task.describe",
						w.getResult()).findElement("task");
				if (task != null) {

					TaskInfo info = new TaskInfo(task);
					listener.onTaskInfo(info);
				}

			} finally {
				ss.close();
			}
		} catch (Throwable ign) {
		}
	}
}
