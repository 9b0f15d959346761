package archive;

/**
 * Base class for the Stream subclasses that can seek.
 */
public abstract class SeekableStream extends AbstractStream
{  
  /**
   * Returns true (so this Stream is seekable).
   */
  public boolean isSeekable()
  { return true;
  }
}
