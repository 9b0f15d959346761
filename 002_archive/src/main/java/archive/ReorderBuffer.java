package archive;

import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DataFormatException;

/**
 * Passes requests downstream in item and chunk order, keeping early arrivals until their turn;
 * requests too far ahead block the caller.
 */
public class ReorderBuffer implements Sink
{
  private SequenceKey expected;
  
  private Map pending;
  
  private Sink downstream;

  private int window;

  private int waiting;

  private boolean closed;

  public ReorderBuffer( int window ) {
    // Output starts with chunk 0 of item 1.
    this.expected = new SequenceKey( 1, 0 );
    this.pending = new TreeMap( );
    this.window = window;
    waiting = 0;
    closed = false;
  }
  
  public void setDownstream( Sink downstream )
  {
    this.downstream = downstream;
  }

  /**
   * A request is admitted only for the expected item and fewer than window chunks past the
   * expected chunk.
   */
  private boolean isInWindow(WriteRequest request) {
    if ( expected.getMajor( ) != request.getItem( ).getId( ) )
      return false;
    if ( request.getOffset( ) >= expected.getMinor( ) + window )
      return false;
    return true;
  }
  
  public synchronized void close() {
    closed = true;
    this.notifyAll( );
  }

  public void reset(long item, long base) {
    
  }
  
  @Override
  public synchronized void enqueue( WriteRequest request ) throws DataFormatException
  {
    if ( closed  )
      return;
    if ( emitInOrder( request ) ) 
      return;
    
    // If this request does not fall in the current window, then
    // wait until it does, or until the buffer is closed.

    boolean absorb = true;
    while ( ! isInWindow( request ) ) {
      try {
        waiting++;
        this.wait( );
      }
      catch (Throwable t) { }
      // Once closed, a waiting request is dropped.
      if (closed)
      {
        return;
      }
      waiting--;
    }
    if ( emitInOrder( request ) )
      absorb = false;

    // If the request could not be emitted yet, place in pending

    if ( absorb )
    {
      SequenceKey key = new SequenceKey( request.getItem( ).getId( ), request.getOffset( ) );
      pending.put( key, request );
    }
  }

  private boolean emitInOrder( WriteRequest request ) throws DataFormatException
  {
    // An offset of minus one moves the expected key to chunk 0 of that item; the request itself is
    // not sent downstream, but requests of that item already parked are, and waiters are woken.
    if (request.getOffset( ) == -1) {
      expected = new SequenceKey( request.getItem( ).getId( ), 0 );
      WriteRequest parked = (WriteRequest) pending.remove( expected );
      if ( parked != null )
        emitInOrder( parked );
      else if ( waiting > 0 )
        this.notifyAll( );
      return true;
    }
    
    if ( expected.matches( request ) )
    {
      downstream.enqueue( request );

      // Determine the sequence key of the next chunk that we'd like to
      // see. All chunks are contiguous until we see an eof. Then chunk
      // zero of the next item is expected next (this is an invariant
      // dependent on the write requests).
      
      SequenceKey key;
      if ( request.isRef( )  ||  request.isLast( ) )
        key = new SequenceKey( request.getItem( ).getId( ) + 1, 0 );
      else
        key = new SequenceKey( request.getItem( ).getId( ), request.getOffset( ) + 1 );
      
      WriteRequest next = (WriteRequest) pending.get( key );
      while ( next != null ) {
        pending.remove( key );
        downstream.enqueue( next );
        if ( next.isRef( )  ||  next.isLast( ) )
          key = new SequenceKey( key.getMajor( ) + 1, 0 );
        else
          key = new SequenceKey( key.getMajor( ), key.getMinor( ) + 1 );
        next = (WriteRequest) pending.get( key );
      }
      expected = key;
      if ( waiting > 0 )
        this.notifyAll( );
      return true;
    }
    return false;
  }
  
  public synchronized void flushPending() throws DataFormatException {
    // We have reached eof, try to flush whatever we can.
    
    WriteRequest next = (WriteRequest) pending.get(  expected );
    if ( next != null )
      emitInOrder( next );
    // Anything not reachable from the expected key is discarded.
    pending.clear( );
  }
  
  public synchronized void finish() throws DataFormatException
  {
    flushPending( );
    expected = null;
    close( );
  }
}
