/*
 * Runnable for the thread that start2 creates; it runs ArchiveWriter.drainQueue on that thread.
 */
package archive;

public class WriterTask implements Runnable {
  private ArchiveWriter writer;
  
  public WriterTask(ArchiveWriter writer) {
    this.writer = writer;
  }
  
  @Override
  public void run() {
    writer.drainQueue();
  }
}
