package archive;

/**
 * Told when an asynchronous read of an entry has ended; the error is null when it succeeded.
 */
public interface ReadCallback
{
  public void readComplete( WriteRequest request, Throwable error );
}
