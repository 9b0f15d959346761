package arc.streams.parallel;

import archive.RecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Input stream that reads the records of several readers in the
 * order of their offsets.
 */
public class ParallelInputStream
extends InputStream
{


  /**
   * Thrown by a read once the input has been aborted.
   */
  public static class ExAborted
  extends IOException {
    public ExAborted() {
      super("Aborted");
    }
  }


  /**
   * The list of record readers.
   */
  private List streams;

  /**
   * The offset of the record to be read next.
   */
  private long offset;

  /**
   * The current stream or <i>null</i> if no stream is current.
   */
  private InputStream current;

  /**
   * The length of the current stream.
   */
  private int currentLength;

  /**
   * The number of bytes remaining in the current stream
   * to be read.
   */
  private int remaining;

  /**
   * Indicates whether all the readers have reached their end.
   */
  private boolean exhausted;

  /**
   * Indicates whether the input is aborted.
   */
  private boolean aborted;


  /**
   * With no current record, this reports only the bytes of a reader that is already ready at the
   * current offset. It never waits for a header.
   */
  @Override
  public int available()
  throws IOException {
    if (this.current == null) {
      Iterator iter = this.streams.iterator();
      while (iter.hasNext()) {
        RecordReader reader = (RecordReader)iter.next();
        if (reader.isReady()) {
          if (reader.getValue() == offset)
            return reader.available();
        }
      }
      return 0;
    }
    return this.remaining;
  }


  @Override
  public synchronized int read()
  throws IOException {
    // Returns -1 only once every reader has reached its end.
    int b;
    do {
      if (!advance()) return -1;
      b = this.current.read();
    } while (consumed(b == -1 ? -1 : 1) == 0);
    return b;
  }


  @Override
  public synchronized int read(byte[] b, int off, int len)
  throws IOException {
    if (!advance()) return -1;
    // The length is capped so that the remaining count stays exact for this record.
    if (len > this.remaining) len = this.remaining;
    // A result of 0 can occur between records, and the caller must then read again.
    return consumed(this.current.read(b, off, len));
  }


  /**
   * Ensures that the next stream in offset order is set up
   * as the current stream, waiting as necessary for all
   * streams to respond.
   */
  private synchronized boolean advance()
  throws IOException {

    if (this.aborted) throw new ParallelInputStream.ExAborted();

    while (this.current == null) {

      int end = 0;
      Iterator iter = this.streams.iterator();
      while (iter.hasNext()) {
        RecordReader reader = (RecordReader)iter.next();
        if (reader.isReady()) {
          if (reader.isEnd()) {
            // one more stream that has ended
            end++;
          }
          else if (reader.getValue() == this.offset) {
            // one stream ready to be opened
            this.currentLength = this.remaining = reader.available();
            this.current = reader.detachStream();
            return true;
          }
        }
      }

      // The end is reached only when every reader has ended, not just one.
      if (end == this.streams.size()) {
        // the end is reached
        this.exhausted = true;
        return false;
      }

      // wait for all readers to be ready
      end = 0;
      iter = this.streams.iterator();
      while (iter.hasNext()) {
        RecordReader reader = (RecordReader)iter.next();
        reader.ensureHeader();
        if (reader.isEnd()) {
          // one more stream that has ended
          end++;
        }
        else if (reader.getValue() == this.offset) {
          // one stream ready to be opened
          this.currentLength = this.remaining = reader.available();
          this.current = reader.detachStream();
          return true;
        }
      }

      if (end == this.streams.size()) {
        // the end is reached
        this.exhausted = true;
        return false;
      }
      // Abort is checked again after waiting, before another round begins.
      if (this.aborted) throw new ParallelInputStream.ExAborted();
    }
    return true;
  }


  /**
   * When a record is finished, the offset moves on by its length so the reader holding the next
   * record matches. For example, offset 0 plus length 100 makes the record at 100 next.
   */
  private synchronized int consumed(int size) {
    if (size == -1) {
      // release the stream
      this.current = null;
      this.offset += this.currentLength;
      // do not indicate the end here
      if (!this.exhausted) size = 0;
      return size;
    }

    this.remaining -= size;
    // having reached the end of the stream?
    if (this.remaining == 0)
    {
      this.current = null;
      this.offset += this.currentLength;
    }
    return size;
  }


  /**
   * Closes every reader.
   */
  @Override
  public void close()
  throws IOException {

    Iterator coll = this.streams.iterator();
    while (coll.hasNext()) {
      RecordReader reader = (RecordReader)coll.next();
      reader.close();
    }

  }


}
