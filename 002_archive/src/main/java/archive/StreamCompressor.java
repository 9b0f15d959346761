/*
 * Compresses an entire input stream into memory with gzip or raw deflate and returns the result as
 * a DescribedInputStream. Each call borrows a GrowableByteBuffer from a static stack shared by all
 * threads, guarded by the class lock in acquireBuffer and releaseBuffer, and returns it in a
 * finally block.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class StreamCompressor
{



  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private static Stack bufferPool = new Stack();



  //////////////////////////////////////////////////////////////////////////////
  //
  //  STATIC OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public static DescribedInputStream gzip (InputStream stream)
    throws IOException
  {

    // The initial capacity is half of what available() reports; e.g. 10000 available bytes start
    // the buffer at 5000.
    int length = (int) (stream.available() * 0.5);

    GrowableByteBuffer buffer = acquireBuffer (length);

    try {

      GZIPOutputStream gzip = new GZIPOutputStream (buffer);

      StreamUtils.copy (stream, gzip);

      // Closing the gzip stream finishes compression and writes the gzip trailer, so it must come
      // before toByteArray.
      gzip.close();

      return new ByteArrayStream (buffer.toByteArray());

    } // try
    finally {

      releaseBuffer (buffer);

    }

  } // gzip()



  public static DescribedInputStream deflate (InputStream stream)
    throws IOException
  {

    int length = (int) (stream.available() * 0.5);

    GrowableByteBuffer buffer = acquireBuffer (length);

    try {

      DeflaterOutputStream deflater = new DeflaterOutputStream (buffer);

      StreamUtils.copy (stream, deflater);

      deflater.close();

      return new ByteArrayStream (buffer.toByteArray());

    } // try
    finally {

      releaseBuffer (buffer);

    }

  } // deflate()



  private static synchronized GrowableByteBuffer acquireBuffer (int initialCapacity)
  {

    if (bufferPool.isEmpty())
      return new GrowableByteBuffer (initialCapacity);

    GrowableByteBuffer buffer = (GrowableByteBuffer) bufferPool.pop();

    // A reused buffer is reset with the new capacity estimate.
    buffer.reset (initialCapacity);

    return buffer;

  } // acquireBuffer()



  private static synchronized void releaseBuffer (GrowableByteBuffer buffer)
  {

    bufferPool.push (buffer);

  } // releaseBuffer()



} // StreamCompressor
