/*
 * Body of a pooled thread that waits until a TaskMonitor is assigned, runs that monitor's
 * awaitStop loop, then clears it and puts itself back in TaskMonitor's pool for reuse.
 */
package archive;

class MonitorWorker implements Runnable {

  private boolean finished;
  private TaskMonitor monitor;

  public MonitorWorker() {
    this.finished = false;
  }

  @Override
  public synchronized void run() {
    while (!this.finished) {
      if (this.monitor == null) {
        try {
          // wait releases this object's lock, which lets assign set the monitor and wake the loop
          // with notifyAll.
          wait();
        } catch (Throwable ignore) {}
      } else {
        try {
          this.monitor.awaitStop();
        } finally {
          this.monitor = null;
          TaskMonitor.release(this);
        }
      }
    }
  }

  public synchronized void assign(TaskMonitor monitor) {
    this.monitor = monitor;
    notifyAll();
  }
}
