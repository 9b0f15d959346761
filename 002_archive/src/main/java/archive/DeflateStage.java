/*
 * Compresses write requests with java.util.zip.Deflater, reusing deflaters from a static pool
 * shared by every stage. compress borrows a deflater for its level, feeds it the request's chunks
 * and collects the output in new buffers. It returns a copy of the request carrying the compressed
 * chunks under transform type 2, the same number DeflateMethod reports. The deflater is reset and
 * returned to the pool even if compression throws.
 */
package archive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.Deflater;

public class DeflateStage extends Stage
{
  private int level;

  /**
   * One stack of idle deflaters per level, keyed by the boxed level and guarded by synchronizing
   * on the map.
   */
  private static Map deflaterPool = new HashMap( );

  public DeflateStage( Sink downstream, int level )
  {
    super( downstream );
    this.level = level;
  }

  private static Deflater acquireDeflater( int level )
  {
    synchronized( deflaterPool )
    {
      Stack stack = (Stack) deflaterPool.get( level );
      if ( stack != null  &&  ! stack.isEmpty( ) )
        return (Deflater) stack.pop( );
    }
    // Created outside the lock when none is pooled; the pool grows only when deflaters are
    // released.
    return new Deflater( level );
  }

  private static void releaseDeflater( int level, Deflater deflater )
  {
    // reset clears the previous input and the finished state, so the next borrower starts a new
    // stream.
    deflater.reset( );
    synchronized( deflaterPool )
    {
      Stack stack = (Stack) deflaterPool.get( level );
      if ( stack == null )
      {
        stack = new Stack( );
        deflaterPool.put( level, stack );
      }
      stack.push( deflater );
    }
  }

  @Override
  public boolean isCompressible( WriteRequest item )
  {
    // Requests under 16 bytes are not compressed.
    if ( item.getTotalLength( ) < 16 )
      return false;
    return true;
  }

  @Override
  protected WriteRequest compress( WriteRequest item )
  {
    Deflater deflater = acquireDeflater( level );

    try
    {
      int remaining = item.getTotalLength( );

      List sourceChunks = item.getChunks( );
      int srcIndex = 0;

      List destChunks = new LinkedList( );
      int totalDest = 0;
      byte buf[] = null;
      int bufsPos = 0;

      while ( ! deflater.finished( ) )
      {
        if ( deflater.needsInput( )  &&
            ( srcIndex < sourceChunks.size( ) ) )
        {
          byte[] input = (byte[]) sourceChunks.get( srcIndex++ );
          // Input is clipped to the remaining count so chunk bytes beyond the total length are
          // ignored, and finish is signalled with the chunk that holds the last byte.
          int len = remaining;
          if ( len > input.length )
            len = input.length;
          remaining -= len;
          deflater.setInput( input, 0, len );
          if ( remaining == 0 )
            deflater.finish( );
        }
        if ( ( buf == null ) || ( bufsPos == buf.length ) )
        {
          // Output buffers are half the input size, at least 16. For example, 100 input bytes that
          // compress to 70 give two 50-byte buffers, with 20 bytes used in the second.
          int bsize = item.getTotalLength( ) / 2;
          if ( bsize < 16 )
            bsize = 16;
          buf = new byte[ bsize ];
          destChunks.add( buf );
          bufsPos = 0;
        }
        int nbytes = deflater.deflate( buf, bufsPos, buf.length - bufsPos );
        totalDest += nbytes;
        bufsPos += nbytes;
      }

      // Create the destination item from the compressed data. It is a
      // copy of the source item carrying the deflated chunks.

      WriteRequest destItem = item.copy( );
      // totalDest, not the buffer sizes, marks where valid output ends in the last buffer;
      // writeChunks clips by this length.
      destItem.setChunks( 2, destChunks, totalDest );
      return destItem;
    }
    finally
    {
      releaseDeflater( level, deflater );
    }
  }

}
