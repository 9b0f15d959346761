package archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * One chunk of an entry on its way through the archive pipeline: the entry, the chunk's offset
 * (its number within the entry), the compression method, and the data as a list of byte arrays of
 * which the first totalLength bytes are used. A request marked last carries no data and closes its
 * entry. 001 calls it ArchiveItem (entry, seq, transform type, size, end); its members under those
 * names are here too. (001's own WriteRequest, a chunk of an upload, is WriteChunk.)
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

  /**
   * -1 means unset: getRawLength then falls back to totalLength, and only copyHeader sets it.
   */
  private int rawLength = -1;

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
    // length, the header value, is left as it is; only setHeader and putData set it.
    this.chunks = chunks;
    this.totalLength = totalLength;
  }

  /**
   * Sets the data to the first length bytes of data, at the given chunk offset.
   */
  public void putData( long offset, byte[] data, int length )
  {
    // The offset given here replaces the one from the constructor.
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
    // Without chunks the checksum comes back unchanged; the crc field is neither read nor updated
    // here.
    if ( chunks != null )
    {
      int remaining = totalLength;
      for ( Iterator i = chunks.iterator( ); i.hasNext( ) && remaining > 0; )
      {
        byte[] chunk = (byte[]) i.next( );
        // Bytes past totalLength are skipped. For example, chunks of 4096 and 4096 bytes with
        // totalLength 5000 add 4096 bytes, then 904.
        int len = remaining;
        if ( len > chunk.length )
          len = chunk.length;
        checksum.update( chunk, 0, len );
        remaining -= len;
      }
    }
    // The CRC32 is not reset, so passing one checksum through successive requests gives the
    // checksum of the whole entry.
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
    // A last request that still holds chunks is not a ref.
    return last  &&  chunks == null;
  }

  /**
   * The first chunk of an entry, which carries the entry's name.
   */
  public boolean isNamed( )
  {
    // A last request at offset 0 is not named.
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
    // The copy shares the same list, so a change made through one shows in the other.
    request.chunks = chunks;
    request.totalLength = totalLength;
    request.crc = crc;
    request.last = last;
    return request;
  }

  public ArchiveItem2 getEntry( )
  {
    return item;
  }

  public long getSeq( )
  {
    return offset;
  }

  /**
   * Number of data bytes held in the chunks.
   */
  public int getSize( )
  {
    return totalLength;
  }

  public void setSize( int size )
  {
    // This changes how many bytes computeCrc reads, and getRawLength too while rawLength is unset.
    this.totalLength = size;
  }

  /**
   * Length of the data before any transform; a transformed copy keeps the length of the
   * original.
   */
  public int getRawLength( )
  {
    return ( rawLength < 0 ) ? totalLength : rawLength;
  }

  /**
   * Length of the data as it is written.
   */
  public int getPackedLength( )
  {
    return totalLength;
  }

  public int getTransformType( )
  {
    return methodId;
  }

  public boolean hasChunks( )
  {
    return chunks != null;
  }

  /**
   * Frame 0 of an entry carries the entry header.
   */
  public boolean isHeader( )
  {
    return offset == 0;
  }

  public void setEnd( boolean end )
  {
    this.last = end;
  }

  /**
   * A header frame without data is the whole entry, so the next frame belongs to the next
   * entry.
   */
  public boolean startsNewEpoch( )
  {
    // An entry of a single frame: offset 0 and no data.
    return isHeader( )  &&  ! hasChunks( );
  }

  /**
   * Frames with data go through a transform; the end frame passes straight on.
   */
  public boolean needsTransform( )
  {
    return hasChunks( );
  }

  public long checksum( CRC32 crc )
  {
    return computeCrc( crc );
  }

  /**
   * A frame at the same position of the same entry, without data, for a transform to fill.
   */
  public WriteRequest copyHeader( )
  {
    WriteRequest copy = new WriteRequest( item, offset );
    copy.last = last;
    // This is fixed before setData on the copy changes totalLength. For example, 1000 raw bytes
    // packed to 400 give a getRawLength of 1000 and a getPackedLength of 400.
    copy.rawLength = getRawLength( );
    return copy;
  }

  public void setData( int transformType, List chunks, int size )
  {
    setChunks( transformType, chunks, size );
  }

  /**
   * Takes the buffer itself as the only chunk.
   */
  public void setData( int transformType, byte[] buffer, int length )
  {
    List list = new ArrayList( 1 );
    // The buffer is not copied, so the caller must not change it afterwards.
    list.add( buffer );
    setChunks( transformType, list, length );
  }

  /**
   * Copies the bytes, since the caller reuses its buffer.
   */
  public void setData( int transformType, byte[] buffer, int offset, int length )
  {
    // Exactly length bytes are kept, so the new chunk is full and holds nothing past its data.
    byte[] data = new byte[length];
    System.arraycopy( buffer, offset, data, 0, length );
    setData( transformType, data, length );
  }
}
