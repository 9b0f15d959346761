package archive;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes requests whose chunks were compressed by DeflateStage.
 */
public class InflateStage extends Stage
{
  /**
   * Inflaters are pooled and reset before reuse; access is synchronized on the pool.
   */
  private static Stack inflaterPool = new Stack( );

  public InflateStage( Sink downstream )
  {
    super( downstream );
  }

  private static Inflater acquireInflater( )
  {
    synchronized( inflaterPool )
    {
      // Checked and popped under one lock, so that two threads never take the same inflater.
      if ( ! inflaterPool.isEmpty( ) )
        return (Inflater) inflaterPool.pop( );
    }
    // Created outside the lock when the pool is empty; the pool has no upper bound.
    return new Inflater( );
  }

  private static void releaseInflater( Inflater inflater )
  {
    // Reset before it is pooled, so that the next user starts a new stream.
    inflater.reset( );
    synchronized( inflaterPool )
    {
      inflaterPool.push( inflater );
    }
  }

  @Override
  protected WriteRequest compress( WriteRequest item ) throws DataFormatException
  {
    Inflater inflater = acquireInflater( );

    try
    {
      // Caps what is fed from the chunks: a total of 10 over two 8-byte chunks feeds 8, then 2.
      int remaining = item.getTotalLength( );

      List sourceChunks = item.getChunks( );
      int srcIndex = 0;

      List destChunks = new LinkedList( );
      int totalDest = 0;
      byte buf[] = null;
      int bufsPos = 0;

      while ( ! inflater.finished( ) )
      {
        if ( inflater.needsInput( ) )
        {
          // All input is fed but the stream has not finished: stop rather than read past the
          // chunks.
          if ( remaining == 0  ||  sourceChunks == null  ||  srcIndex >= sourceChunks.size( ) )
            break;
          byte[] input = (byte[]) sourceChunks.get( srcIndex++ );
          int len = remaining;
          if ( len > input.length )
            len = input.length;
          remaining -= len;
          inflater.setInput( input, 0, len );
        }
        if ( ( buf == null ) || ( bufsPos == buf.length ) )
        {
          // Output buffers are twice the input size, with at least 16 bytes, and more are added
          // when one fills.
          int bsize = item.getTotalLength( ) * 2;
          if ( bsize < 16 )
            bsize = 16;
          buf = new byte[ bsize ];
          destChunks.add( buf );
          bufsPos = 0;
        }
        // Returns 0 when it needs more input; the loop then feeds the next chunk.
        int nbytes = inflater.inflate( buf, bufsPos, buf.length - bufsPos );
        totalDest += nbytes;
        bufsPos += nbytes;
      }

      WriteRequest destItem = item.copy( );
      // Method id 1 marks the chunks as stored, matching StoreMethod.
      destItem.setChunks( 1, destChunks, totalDest );
      return destItem;
    }
    finally
    {
      // The inflater goes back to the pool even when inflate throws DataFormatException.
      releaseInflater( inflater );
    }
  }
}
