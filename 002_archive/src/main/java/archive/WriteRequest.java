package archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * One chunk of an entry on its way through the archive pipeline: the entry, the chunk's offset
 * (its number within the entry), the compression method, and the data as a list of byte arrays of
 * which the first totalLength bytes are used. A request marked last carries no data and closes its
 * entry.
 */
public class WriteRequest
{
  private ArchiveItem2 item;

  private long offset;

  private int methodId;

  private int length;

  private int flags;

  private List chunks;

  private int totalLength;

  private long crc;

  private boolean last;

  public WriteRequest( ArchiveItem2 item, long offset )
  {
    this.item = item;
    this.offset = offset;
    methodId = 0;
    length = 0;
    flags = 0;
    chunks = null;
    totalLength = 0;
    crc = 0;
    last = false;
  }

  public ArchiveItem2 getItem( )
  {
    return item;
  }

  public long getOffset( )
  {
    return offset;
  }

  public int getMethodId( )
  {
    return methodId;
  }

  public void setHeader( int methodId, int length )
  {
    this.methodId = methodId;
    this.length = length;
  }

  /**
   * The length of the chunk's data as given in its header, or as last put.
   */
  public int getLength( )
  {
    return length;
  }

  public int getFlags( )
  {
    return flags;
  }

  public void setFlags( int flags )
  {
    this.flags = flags;
  }

  public List getChunks( )
  {
    return chunks;
  }

  /**
   * The number of data bytes held in the chunks.
   */
  public int getTotalLength( )
  {
    return totalLength;
  }

  /**
   * Replaces the data with the given chunks, of which the first totalLength bytes are used,
   * encoded with the given method.
   */
  public void setChunks( int methodId, List chunks, int totalLength )
  {
    this.methodId = methodId;
    this.chunks = chunks;
    this.totalLength = totalLength;
  }

  /**
   * Sets the data to the first length bytes of data, at the given chunk offset.
   */
  public void putData( long offset, byte[] data, int length )
  {
    this.offset = offset;
    this.chunks = new ArrayList( 1 );
    this.chunks.add( data );
    this.totalLength = length;
    this.length = length;
  }

  /**
   * True once the request holds its data, so a checksum can be computed over it.
   */
  public boolean hasCrc( )
  {
    return chunks != null;
  }

  /**
   * True if the request holds data to be written after its header.
   */
  public boolean isChunked( )
  {
    return chunks != null;
  }

  public long getCrc( )
  {
    return crc;
  }

  /**
   * Keeps the checksum read for data that was not loaded.
   */
  public void setCrc( long crc )
  {
    this.crc = crc;
  }

  /**
   * Adds the data bytes to the checksum and returns its value.
   */
  public long computeCrc( CRC32 checksum )
  {
    if ( chunks != null )
    {
      int remaining = totalLength;
      for ( Iterator i = chunks.iterator( ); i.hasNext( ) && remaining > 0; )
      {
        byte[] chunk = (byte[]) i.next( );
        int len = remaining;
        if ( len > chunk.length )
          len = chunk.length;
        checksum.update( chunk, 0, len );
        remaining -= len;
      }
    }
    return checksum.getValue( );
  }

  public long updateCrc( CRC32 checksum )
  {
    return computeCrc( checksum );
  }

  public void setLast( boolean last )
  {
    this.last = last;
  }

  public boolean isLast( )
  {
    return last;
  }

  public boolean isFinal( )
  {
    return last;
  }

  /**
   * A request that closes its entry and carries no data.
   */
  public boolean isRef( )
  {
    return last  &&  chunks == null;
  }

  /**
   * The first chunk of an entry, which carries the entry's name.
   */
  public boolean isNamed( )
  {
    return offset == 0  &&  ! last;
  }

  /**
   * A copy of this request with the same entry, offset, header, checksum and data.
   */
  public WriteRequest copy( )
  {
    WriteRequest request = new WriteRequest( item, offset );
    request.methodId = methodId;
    request.length = length;
    request.flags = flags;
    request.chunks = chunks;
    request.totalLength = totalLength;
    request.crc = crc;
    request.last = last;
    return request;
  }
}
