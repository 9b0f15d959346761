/*
 * Hands out PooledBuffer objects, caps how many are checked out at once and keeps released ones
 * for reuse. acquire blocks while maxCount buffers are in use. PooledBuffer.release calls back
 * into release, which returns the buffer to the free list and wakes any waiters.
 */
package archive;

import java.util.Iterator;
import java.util.LinkedList;

public class BufferPool
{



  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private LinkedList free;
  private int minSize;
  private int maxCount;
  private int inUse;



  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////

  public BufferPool (int minSize, int maxCount)
  {


    free = new LinkedList();
    this.minSize = 32 * 1024;
    this.maxCount = 100;
    inUse = 0;

    this.minSize = minSize;
    this.maxCount = maxCount;

  } // BufferPool()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public synchronized PooledBuffer acquire (int minSize)
  {

    // Requests below the pool minimum are rounded up; e.g. with a minimum of 1024, acquire (100)
    // yields a 1024-byte buffer.
    if (minSize < this.minSize)
      minSize = this.minSize;

    while (inUse >= maxCount)
      try {
        wait();
      } catch (Throwable e) {}

    try {

      Iterator iter = free.iterator();

      while (iter.hasNext()) {

        PooledBuffer buffer = (PooledBuffer) iter.next();

        // A free buffer is reused only if its capacity exactly matches the request; otherwise a
        // new array is allocated.
        if (buffer.getCapacity() == minSize) {

          iter.remove();

          return buffer;

        }


      }

      return new PooledBuffer (this, new byte [minSize]);

    } // try
    finally {

      // The finally block counts the buffer as in use on both the reuse path and the allocate
      // path.
      ++ inUse;

    }

  } // acquire()



  protected synchronized void release (PooledBuffer buffer)
  {

    free.add (0, buffer);

    buffer.setPosition (0);

    if (free.size() >= maxCount)
      free.removeLast();

    -- inUse;

    if (inUse < maxCount)
      notifyAll();

  } // release()



} // BufferPool
