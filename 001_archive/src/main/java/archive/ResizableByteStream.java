/*
 * Collects written bytes in an array that grows on demand. resetTo empties it for reuse while
 * keeping a large enough array, and toByteArray returns a copy of just the count bytes written.
 */
package archive;

import java.io.OutputStream;

/**
 * ResizableByteStream is a java.io.OutputStream that has tunable initial size,
 * and can be resized up (in the way java.util.ArrayList objects can).
 */

public class ResizableByteStream extends OutputStream 
{
  private byte[] buf;
  private int    count;

  /**
   * A size of -1 selects a 32-byte starting array.
   */
  public ResizableByteStream(int size)
  {  if (size == -1)
       buf = new byte[32];
     else
       buf = new byte[size];
     count = 0;
  }

  public void resetTo(int newSize)
  {  count = 0;
     if (buf.length < newSize)
       buf = new byte[newSize];
  }

  public byte[] toByteArray()
  {  byte[] newbuf = new byte[size()];
     System.arraycopy(buf, 0, newbuf, 0, size());
     return newbuf;
  }

  public int size()
  {  return count;
  }

  public void write(int b)
  {
    if (count == buf.length)
    { grow(32);
    }
    buf[count++] = (byte) b;
  }

  public void write(byte[] b, int off, int len)
  {
    // Grows by the shortfall but by at least 32 bytes: with 30 of 32 bytes used, writing 10 more
    // grows the array by 32 to 64.
    if (count + len >= buf.length)
    { int growLen = count + len - buf.length;
      if (growLen < 32) growLen = 32;
      grow(growLen);
    }

    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  private void grow(int increaseSize)
  {
    byte[] newBuf = new byte[buf.length + increaseSize];
    System.arraycopy(buf, 0, newBuf, 0, buf.length);
    buf = newBuf;
  }
}
