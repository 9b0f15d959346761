/*
 * Worker loop that runs one task at a time, supplied by setTask or the constructor, then hands
 * itself back to the reader with addLoop and waits for the next task.
 */
package archive;

import arc.archive.ca.impl.io.ArchiveReader;

public class ReaderLoop implements Runnable {
  private ArchiveReader reader;
  private Runnable task;
  private boolean stopped;
  
  public ReaderLoop( ArchiveReader reader, Runnable task ) {
    this.reader = reader;
    this.task = task;
    stopped = false;
  }
  
  public synchronized void stop() {
    stopped = true;
    this.notifyAll();
  }
  
  public synchronized void setTask( Runnable task ) {
    this.task = task;
    this.notifyAll();
  }
  
  @Override
  public synchronized void run() {
    while (! stopped) {
      if (task == null) {
        try {
          this.wait();
        } catch (Throwable t) { }
      }
      else {
        task.run();
        reader.addLoop(this);
        task = null;
      }
    }
  }
}
