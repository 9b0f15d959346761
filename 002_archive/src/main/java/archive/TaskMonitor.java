/*
 * Polls a server task's status from a pooled background thread and reports each result to a
 * TaskListener. cancel() starts the process by handing the monitor to a MonitorWorker, whose
 * thread runs awaitStop. That loop waits pollInterval milliseconds, queries the task and passes a
 * TaskInfo to the listener, until stop() sets stopped and wakes it. Idle workers wait in a shared
 * static stack.
 */
package archive;

import java.util.Stack;

/* 
 * A polling object that monitors the status of a server-side task. 
 */ 
public class TaskMonitor implements Item {

  /**
   * Guarded by synchronizing on the stack itself in schedule and release.
   */
  private static Stack pool = new Stack();
  
  private ServerConnection connector;
  private long taskId;
  private long sessionId;
  private boolean stopped;
  private boolean cancelled;
  private long pollInterval;
  private TaskListener listener;

  public TaskMonitor(ServerConnection connector, long taskId, long sessionId, long pollInterval, TaskListener listener) {
    this.connector = connector;
    this.taskId = taskId;
    this.sessionId = sessionId;
    this.stopped = false;
    this.cancelled = false;
    this.pollInterval = pollInterval;
    this.listener = listener;
  }

  public synchronized void cancel() {
    if (this.cancelled) {
      return;
    }   
    // Setting cancelled first makes later calls return early, so a monitor is scheduled at most
    // once.
    this.cancelled = true;
    this.listener.onStart();
    schedule(this);
  }

  final synchronized void awaitStop() {
    // Poll the task once every interval until stopped
    while (!this.stopped) {      
      try {
        // wait(0) waits until notified, so a pollInterval of 0 sleeps until stop's notifyAll
        // instead of polling on a timer.
        wait(this.pollInterval);
      } catch (Throwable ignore) {}
      // Checked again after waking so that a stop during the wait ends the loop without another
      // query.
      if (this.stopped) {
        return;
      }
      poll();
    }
  }

  private static void schedule(TaskMonitor monitor) {
    MonitorWorker worker;
    synchronized (pool) {
      if (pool.isEmpty()) {
        // Create a new thread
        worker = new MonitorWorker();
        Thread thread = new Thread(worker, "Service Status Monitor");
        thread.start();
      } else {
        worker = (MonitorWorker)pool.pop();
      }
      // A new thread may not have reached run yet, but the monitor field is already set, so run
      // finds it on entry instead of waiting.
      worker.assign(monitor);
    }
  }

  static void release(MonitorWorker worker) {
    synchronized (pool) {
      pool.add(worker);
    }
  }

  public synchronized void stop() {
    if (this.stopped) {
      return;
    }
    this.stopped = true;
    this.listener.onStop();
    // Wakes awaitStop from its wait; both methods lock this object, so the new stopped value is
    // seen there.
    notifyAll();
  }

  /**
   * This method is called from the worker thread.
   */
  private void poll() {
    try {
      // Each poll uses its own duplicated connection, closed in the finally block; any failure is
      // swallowed, so a failed poll just waits for the next interval.
      ServerConnection connector2 = this.connector.duplicate(true);      
      try {
        XmlStringWriter arguments = new XmlStringWriter();
        arguments.addArgument("id", new String[]{"gen", String.valueOf(this.taskId)}, this.sessionId);
        arguments.addFlag("if-possible", true);
        XmlElement task = connector2.execute("system.session.task.describe", arguments.getResult()).findNode("task");
        if (task != null) {
          TaskInfo info = new TaskInfo(task);
          this.listener.onUpdate(info);
        }
      } finally {
        connector2.close();
      }
    } catch (Throwable ignore) {}
  }
}
