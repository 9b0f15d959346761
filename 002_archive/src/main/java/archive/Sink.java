package archive;

import java.util.zip.DataFormatException;

/**
 * Receives write requests, one at a time, in the order they are passed on.
 */
public interface Sink
{
  public void enqueue( WriteRequest request ) throws DataFormatException;

  /**
   * Same as enqueue; the reader passes the requests it reads through this name.
   */
  public default void accept( WriteRequest request ) throws DataFormatException
  {
    enqueue( request );
  }
}
