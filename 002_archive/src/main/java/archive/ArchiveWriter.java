/*
 * Serializes archive records to an output stream on a background thread. Callers pass
 * WriteRequests to enqueue, which buffers at most 20 of them; the thread started by start2 drains
 * them through writeRecord as named, data or reference records. Every byte goes through
 * writeBytes, so position always holds the absolute offset that records and BlockWriter's index
 * entries refer to. The expected call order is setArchiveName, start2, any number of enqueue
 * calls, then close. close waits for the queue to drain and then has BlockWriter write the
 * remaining index blocks and the footer; a failure on the writer thread is stored and rethrown to
 * later enqueue or close callers.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

public class ArchiveWriter implements Sink
{
  private OutputStream out;

  /**
   * Number of bytes written so far, which is the offset of the next byte; only writeBytes changes
   * it.
   */
  private long position;

  private BlockWriter blockWriter;

  /**
   * Offset of the latest named record's header; a later ref record uses it as the start of the
   * entry's byte range.
   */
  private long entryOffset;

  /**
   * Running sum of getLength over the current entry's named and data records; it is stored with
   * the entry when the entry is indexed.
   */
  private long currentSize;

  private String archiveName;

  private CRC32 crc;

  /**
   * Error caught on the writer thread; once it is set, enqueue, awaitDrain and close rethrow it.
   */
  private Throwable failure;

  /**
   * Pending requests, guarded by this object's monitor; producers block while it holds
   * queueCapacity requests.
   */
  private List queue;

  private int queueCapacity;

  /**
   * Set by close so that takeNext returns null, rather than waiting, once the queue is empty.
   */
  private boolean closeRequested;

  /**
   * Totals passed to BlockWriter.finish for the footer.
   */
  private long totalSize;

  private long entryCount;

  /**
   * Scratch buffer reused for every fixed header; 52 bytes is the largest, a named record with
   * CRC.
   */
  private byte[ ] headerBuf;

  private Charset charset;

  /**
   * True from start2 until drainQueue ends; awaitDrain waits for it to turn false.
   */
  private boolean writerRunning;
  
  public ArchiveWriter( OutputStream out, boolean crcFlag )
  {
    this.out = out;
    position = 0;
    entryOffset = 0;
    headerBuf = new byte[ 52 ];
    // Index entries are buffered and written out as one block per 1000 entries.
    blockWriter = new BlockWriter( this, 1000 );
    // With a null crc, records carry no checksum field, which makes named and data headers eight
    // bytes shorter.
    crc = crcFlag ? new CRC32( ) : null;
    archiveName = null;
    queue = new LinkedList( );
    closeRequested = false;
    failure = null;
    writerRunning = false;
    charset = null;
    queueCapacity = 20;
    entryCount = 0;
    totalSize = 0;
  }

  public void setArchiveName( String name )
  {
    this.archiveName = name;
  }

  public void start2( ) throws IOException
  {
    // Must be set before writeHeader and before any record, because names are encoded with it.
    charset = Charset.forName( "UTF8" );
    // The header is written on the caller's thread before the writer thread exists, so it comes
    // before every record.
    writeHeader( archiveName );
    writerRunning = true;
    new Thread( new WriterTask( this ), "Archive Writer" ).start( );
  }

  private void writeHeader( String archiveName ) throws IOException
  {
    int offset = 0;
    // Header: a fixed long, the int 3, the current time, the CRC flag and the name's byte length,
    // with the name bytes written after it.
    offset = ByteCodec.putLong( headerBuf, offset, 132623518077183L );
    offset = ByteCodec.putInt( headerBuf, offset, 3L );
    offset = ByteCodec.putLong( headerBuf, offset, SystemTime.currentTimeMillis( ) );
    offset = ByteCodec.putInt( headerBuf, offset, crc != null );
    byte encodedName[ ] = (archiveName == null) ? null : archiveName.getBytes( charset );
    // A null name writes length 0 and no name bytes.
    if ( encodedName == null )
      offset = ByteCodec.putInt( headerBuf, offset, 0L );
    else
    {
      offset = ByteCodec.putInt( headerBuf, offset, encodedName.length );
    }
    writeBytes( headerBuf, 0, offset );
    if ( encodedName != null )
      writeBytes( encodedName, 0, encodedName.length );
  }

  @Override
  public synchronized void enqueue( WriteRequest request )
  {
    // Fails fast if the writer thread has already died.
    if ( failure != null )
      throw sneakyThrow( failure );
    // Blocks while the queue is full; takeNext wakes producers when a removal drops the queue
    // below capacity, and markStopped wakes them after a failure so they rethrow instead of
    // waiting on.
    while ( queue.size( ) >= queueCapacity )
    {
      try
      {
        this.wait( );
      }
      catch ( Throwable e )
      {
      }
      if ( failure != null )
        throw sneakyThrow( failure );
    }
    queue.add( request );
    // The writer thread waits only on an empty queue, so a wake-up is sent when the first request
    // arrives.
    if ( queue.size( ) == 1 )
      this.notify( );
  }

  public void close( )
  {
    // Returns only after the writer thread has written the queued requests and stopped, so
    // position is final before the index is written.
    awaitDrain( );
    if ( failure != null )
      throw sneakyThrow( failure );
    try
    {
      // Runs on the calling thread, after the writer thread has ended.
      blockWriter.finish( totalSize, entryCount );
    }
    catch ( IOException e )
    {
      throw sneakyThrow( e );
    }
  }

  /**
   * Starts a new entry: it resets currentSize, records entryOffset, and writes a type 1 header
   * followed by the name bytes and any data.
   */
  private void writeNamedRecord( WriteRequest request ) throws IOException
  { 
    entryCount++;
    totalSize += request.getLength( );
    // Reset to this record's length, because a named record always begins a new entry.
    currentSize = request.getLength( );

    byte nameBytes[ ] = request.getItem( ).getName( ).getBytes( charset );
    // The fields at offsets 0 to 40 take 44 bytes, and the checksum adds eight at 44. For example,
    // a 6-byte name with 100 bytes of data and no CRC gives a record length of 44 + 6 + 100 = 150.
    int headerLen = (crc == null) ? 44 : 52;
    int recordLen = headerLen + nameBytes.length + request.getTotalLength( );
    int offset = 0;
    offset = ByteCodec.putInt( headerBuf, 0, 1L );
    offset = ByteCodec.putInt( headerBuf, 4, recordLen );
    
    offset = ByteCodec.putLong( headerBuf, 8, request.getItem( ).getId( ) );
    offset = ByteCodec.putLong( headerBuf, 16, request.getOffset( ) );
    offset = ByteCodec.putLong( headerBuf, 24, request.getItem( ).getSize( ) );
    offset = ByteCodec.putInt( headerBuf, 32, request.getTransformType( ) );
    offset = ByteCodec.putInt( headerBuf, 36, request.getLength( ) );
    offset = ByteCodec.putInt( headerBuf, 40, nameBytes.length );
    if ( crc != null )
    {
      // The shared CRC32 is cleared so each record's checksum covers only that record's data.
      crc.reset( );
      long checksum;
      checksum = request.computeCrc( crc );
      offset = ByteCodec.putLong( headerBuf, 44, checksum );
    }
    // Captured before the header is written, so the index entry points at the start of the record.
    entryOffset = position;
    if ( crc == null )
      writeBytes( headerBuf, 0, 44 );
    else
      writeBytes( headerBuf, 0, 52 );
    writeBytes( nameBytes, 0, nameBytes.length );
    // A chunked named record begins an entry that later data records extend and a ref record
    // closes; an unchunked one is indexed at once, spanning only this record.
    if ( request.isChunked( ) )
      writeChunks( request.getChunks( ), request.getTotalLength( ) );
    else
      blockWriter.addEntry( request.getItem( ), entryOffset, position, currentSize );
  }

  /**
   * Continues the current entry: it adds to currentSize but leaves entryOffset alone, so the
   * entry's range keeps growing until a ref record indexes it.
   */
  private void writeDataRecord( WriteRequest request ) throws IOException
  {
    totalSize += request.getLength( );
    currentSize += request.getLength( );

    // Type, length, item id, offset, transform type and length take 32 bytes, or 40 with the
    // checksum at 32.
    int headerSize = (crc == null) ? 32 : 40;
    int recordLen = headerSize + request.getTotalLength( );
    int offset = 0;
    offset = ByteCodec.putInt( headerBuf, 0, 2L );
    offset = ByteCodec.putInt( headerBuf, 4, recordLen );
    offset = ByteCodec.putLong( headerBuf, 8, request.getItem( ).getId( ) );
    offset = ByteCodec.putLong( headerBuf, 16, request.getOffset( ) );
    offset = ByteCodec.putInt( headerBuf, 24, request.getTransformType( ) );
    offset = ByteCodec.putInt( headerBuf, 28, request.getLength( ) );
    if ( crc != null )
    {
      crc.reset( );
      long checksum = request.computeCrc( crc );
      offset = ByteCodec.putLong( headerBuf, 32, checksum );
    }

    if ( crc == null )
      writeBytes( headerBuf, 0, 32 );
    else
      writeBytes( headerBuf, 0, 40 );
    writeChunks( request.getChunks( ), request.getTotalLength( ) );
  }

  /**
   * Writes a fixed 24-byte type 3 record holding the item id and offset, then indexes the entry
   * from entryOffset to the position just after this record, with the accumulated currentSize.
   */
  private void writeRefRecord( WriteRequest request ) throws IOException
  {
    int recordSize = 24;
    int offset = 0;
    offset = ByteCodec.putInt( headerBuf, 0, 3L );
    offset = ByteCodec.putInt( headerBuf, 4, recordSize );
    offset = ByteCodec.putLong( headerBuf, 8, request.getItem( ).getId( ) );
    offset = ByteCodec.putLong( headerBuf, 16, request.getOffset( ) );
    writeBytes( headerBuf, 0, 24 );
    blockWriter.addEntry( request.getItem( ), entryOffset, position, currentSize );
  }

  /**
   * Writes a 20-byte type 4 header whose length counts itself plus entriesLen and which links back
   * to previousBlock; it returns its own offset so BlockWriter can chain the next block to it.
   */
  protected long writeBlockHeader( int numEntries, int entriesLen, long previousBlock ) throws IOException
  {
    long blockOffset = position;
    int len = entriesLen + 20;
    int offset = 0;
    offset = ByteCodec.putInt( headerBuf, 0, 4L );
    offset = ByteCodec.putInt( headerBuf, 4, len );
    offset = ByteCodec.putLong( headerBuf, 8, previousBlock );
    offset = ByteCodec.putInt( headerBuf, 16, numEntries );
    writeBytes( headerBuf, 0, 20 );
    return blockOffset;
  }

  /**
   * Frames raw bytes as a type 5 record with an 8-byte header; BlockWriter uses it for the footer.
   */
  protected long writeDataBlock( byte buffer[], int offset, int len ) throws IOException
  {
    long blockOffset = position;
    int bufOffset = 0;
    bufOffset = ByteCodec.putInt( headerBuf, 0, 5L );
    bufOffset = ByteCodec.putInt( headerBuf, 4, len );
    writeBytes( headerBuf, 0, 8 );
    writeBytes( buffer, offset, len );
    return blockOffset;
  }

  protected void writeChunks( List chunks, int totalLength ) throws IOException
  {
    // Writes at most totalLength bytes across the chunks and clips the last one. For example,
    // chunks of 100 and 100 with a total of 150 write 100 and then 50, and any further chunks
    // write nothing.
    int remaining = totalLength;
    for( Iterator i = chunks.iterator(); i.hasNext(); ) {
      byte[] chunk = (byte[]) i.next();
      int len = remaining;
      if ( len > chunk.length )
        len = chunk.length;
      writeBytes( chunk, 0, len );
      remaining -= len;
    }
  }

  protected void writeBytes( byte buffer[ ], int offset, int len ) throws IOException
  {
    out.write( buffer, offset, len );
    // Advancing position here keeps every recorded offset accurate; output that bypassed this
    // method would shift the index.
    position += len;
  }

  /**
   * Returns null only when close has been requested and the queue is empty, so requests queued
   * before close are handed out first.
   */
  private synchronized WriteRequest takeNext( )
  {
    while ( queue.isEmpty( ) )
    {
      if ( closeRequested )
        return null;
      try
      {
        this.wait( );
      }
      catch ( Throwable e )
      {}
    }
    WriteRequest request = (WriteRequest)queue.remove( 0 );
    // Producers block only at capacity, so they are woken only when a removal takes the queue from
    // full to one below.
    if (queue.size( ) == queueCapacity-1)
      this.notifyAll( );
    return request;
  }

  /**
   * Writer-thread loop: it writes requests until takeNext returns null or a write throws. A throw
   * stores the failure and ends the loop, leaving later requests unwritten.
   */
  protected void drainQueue( )
  {
    WriteRequest request = takeNext( );
    while ( request != null )
    {
      try
      {
        writeRecord( request );
      }
      catch ( Throwable e )
      {
        setFailure( e );
        break;
      }
      request = takeNext( );
    }
    // Reached both on a normal end and after a failure, which releases close and any blocked
    // producers.
    markStopped( );
  }

  private void writeRecord( WriteRequest request ) throws IOException
  {
    if ( request.isNamed( ) )
      writeNamedRecord( request );
    else if ( request.isRef( ) )
      writeRefRecord( request );
    else
      writeDataRecord( request );
  }

  /**
   * Synchronized so threads waiting on the monitor see the failure when they wake.
   */
  private synchronized void setFailure( Throwable e )
  {
    this.failure = e;
  }
  
  private synchronized void markStopped() {
    writerRunning = false;
    notifyAll( );
  }
  
  /**
   * Sets closeRequested and wakes a writer thread that is waiting on an empty queue, then waits
   * for markStopped. A stored failure is rethrown as soon as a wait returns.
   */
  private synchronized void awaitDrain()
  {
    closeRequested = true;
    this.notifyAll( );
    while( writerRunning ) {
      try {
        this.wait( );
      } 
      catch (Throwable e) { }
      if (failure != null)
        throw sneakyThrow( failure );
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
    throw (T) thrown;
  }
}
