package archive;

import arc.archive.ca.impl.io.ArchiveReader;

/**
 * Reads one chunk and the rest of its entry on a reader thread, then tells the callback.
 */
public class ReadTask implements Runnable
{
  private ArchiveReader reader;

  private WriteRequest request;

  private ReadCallback callback;

  public ReadTask( ArchiveReader reader, WriteRequest request, ReadCallback callback )
  {
    this.reader = reader;
    this.request = request;
    this.callback = callback;
  }

  @Override
  public void run( )
  {
    Throwable error = null;
    try
    {
      ArchiveReader.continueRead( reader, request );
    }
    catch ( Throwable t )
    {
      error = t;
    }
    if ( callback != null )
      callback.readComplete( request, error );
  }
}
