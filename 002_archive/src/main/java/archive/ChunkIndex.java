/*
 * Maps an archive-wide entry number to the ChunkRef holding it by walking the index blocks in list
 * order.
 */
package archive;

import java.util.Iterator;
import java.util.List;

public class ChunkIndex
{
  private List blocks;
  
  private long totalLength;
  
  private long position;

  public ChunkIndex( List blocks )
  {
    this.blocks = blocks;
  }
  
  public ChunkRef findChunk( long entryNo ) {
    // Subtracts each block's entry count until the number falls inside a block. For example,
    // counts of 1000 and 500 with entryNo 1200 give entry 200 of the second block; numbers past
    // the total give null.
    long base = entryNo;
    for ( Iterator i = blocks.iterator( ); i.hasNext( ); )
    {
      ChunkBlock block = (ChunkBlock)i.next( );
      if ( base < block.getEntryCount( ) )
      {
        return block.getEntry( (int) base );
      }
      base -= block.getEntryCount( );
    }
    return null;
  }
  
  public void setTotalLength( long totalLength )
  {
    this.totalLength = totalLength;
  }
  
  public void setPosition( long position )
  {
    this.position = position;
  }
}
