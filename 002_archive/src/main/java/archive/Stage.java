package archive;

import java.util.zip.DataFormatException;

/**
 * One step of the write pipeline: each request it accepts is converted and passed on to the
 * downstream sink.
 */
public abstract class Stage implements Sink
{
  private Sink downstream;

  protected Stage( Sink downstream )
  {
    this.downstream = downstream;
  }

  /**
   * True if the request is converted by this stage; other requests are passed on unchanged.
   */
  public boolean isCompressible( WriteRequest item )
  {
    return true;
  }

  @Override
  public final void enqueue( WriteRequest item ) throws DataFormatException
  {
    if ( isCompressible( item ) )
      downstream.enqueue( compress( item ) );
    else
      downstream.enqueue( item );
  }

  protected abstract WriteRequest compress( WriteRequest item ) throws DataFormatException;
}
