package archive;

/**
 * Buffers that are derived from a BufferPool, and that can be given back to the BufferPool,
 * in order to re-use them.
 */

public class PooledBuffer 
{
  private BufferPool pool;
  private byte[]     data;
  private int        position;

  PooledBuffer(BufferPool pool, byte[] data)
  {  this.pool = pool;
     this.data = data;
     this.position = 0;
  }

  public int getPosition()
  {  return this.position;
  }

  public void setPosition(int position)
  {  this.position = position;
  }

  public int getSize()
  {  return this.data.length;
  }

  public byte[] getData()
  {  return this.data;
  }

  /**
   * Copies at most the space left, and returns 0 once the buffer is full, for example 10 bytes
   * left and maxLength 64 copies 10.
   */
  public int fill(byte[] sourceArray, int sourceIndex, int maxLength)
  {
    int remaining = data.length - position;
    if (remaining == 0) return 0;
    if (remaining < maxLength) maxLength = remaining;

    System.arraycopy(sourceArray, sourceIndex, data, position, maxLength);
    position += maxLength;
    return maxLength;
  }

  /**
   * Returns this buffer to the pool it came from, which resets its position to 0.
   */
  public void release()
  {  this.pool.release(this);
  }

  public boolean isFull()
  {  if (position == data.length)
       return true;
     else
       return false;
  }
}
