/*
 * Hands out byte buffers of at least minSize bytes and caps how many are out at once. acquire
 * blocks while maxCount buffers are in use. It then reuses a free buffer of exactly the requested
 * size, or allocates a new one. release puts the buffer at the front of the free list, resets its
 * position and wakes waiting callers.
 */
package archive;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Buffer pool from which PooledBuffer instances can be acquired.
 * PooledBuffer instances can then be released back to the buffer pool for re-use.
 */

public class BufferPool 
{
  private LinkedList freeList = new LinkedList();
  private int minSize  = 32 * 1024;
  private int maxCount = 100;
  private int count    = 0;

  public BufferPool(int minSize, int maxCount)
  {  this.minSize  = minSize;
     this.maxCount = maxCount;
  }

  public synchronized PooledBuffer acquire(int size)
  {
    PooledBuffer pooledBuffer = null;

    // With minSize 32768, acquire(1000) yields a 32768-byte buffer, so small requests share one
    // pooled size.
    if (size < minSize) size = minSize;

    while (count >= maxCount)
    { try
      { wait();
      } catch (Throwable t)
      {
      }
    }

    try
    {
      for (Iterator i = freeList.iterator(); i.hasNext(); )
      {
        pooledBuffer = (PooledBuffer) i.next();
        if (pooledBuffer.getSize() != size) continue;
        i.remove();
        return pooledBuffer;
      }

      byte[] data = new byte[size];
      pooledBuffer = new PooledBuffer(this, data);
      return pooledBuffer;
    }

    finally
    {  count++;
    }
  }

  protected synchronized void release(PooledBuffer pooledBuffer)
  {  freeList.add(0, pooledBuffer);
     pooledBuffer.setPosition(0);

     if (freeList.size() >= maxCount)
       freeList.removeLast();

     count--;
     if (count < maxCount) 
       notifyAll();
  }
}
