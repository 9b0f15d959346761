/*
 * Fixed-capacity byte array owned by a BufferPool, with a write position that advances as data is
 * copied in. Callers fill it with write or fill, read it back through getData up to getPosition,
 * and hand it back with release. The pool then resets the position to 0 for the next user.
 */
package archive;

public class PooledBuffer
{
  

  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private BufferPool pool;
  private byte[] data;
  private int position;
  

  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  PooledBuffer (BufferPool pool, byte[] data)
  {

    this.pool = pool;
    this.data = data;
    position = 0;
    
  } // PooledBuffer()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  PROPERTY OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public int getPosition()
  {

    return position;
    
  } // getPosition()



  public void setPosition (int position)
  {

    this.position = position;
    
  } // setPosition()



  public int getCapacity()
  {

    return data.length;
    
  } // getCapacity()



  public byte[] getData()
  {

    return data;
    
  } // getData()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public int write (byte[] src, int offset, int length)
  {

    // Copies as much as fits and returns the count; e.g. with capacity 100 and position 90, a
    // length of 25 copies 10 bytes, moves the position to 100 and returns 10, and the next call
    // returns 0.
    int available = (data.length - position);
    
    if (available == 0)
      return 0;
    
    if (available < length)
      length = available;
    
    System.arraycopy (src, offset, data, position, length);
    
    position += length;
    
    return length;
    
  } // write()



  /**
   * Same as write.
   */
  public int fill (byte[] sourceArray, int sourceIndex, int maxLength)
  {

    return write (sourceArray, sourceIndex, maxLength);
    
  } // fill()

  
  
  public void release()
  {

    // The buffer must not be used after release, because the pool may hand the same array to
    // another caller.
    pool.release (this);
    
  } // release()



  public boolean isFull()
  {

    if (position == data.length)
      return true;
    
    return false;
    
  } // isFull()
  
  
  
} // PooledBuffer
