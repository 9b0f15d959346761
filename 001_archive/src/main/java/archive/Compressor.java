package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

/**
 * Simple utility to compresses input streams into binary streams.
 */
public class Compressor
{
  /**
   * Shared reusable output buffers, and every access goes through the synchronized borrow and
   * giveBack methods.
   */
  private static Stack pool = new Stack();

  /**
   * Compresses the given InputStream, producing a new BinaryStream as output;
   * that has had its content (the given inputStream) compressed using the ZLIB (deflate)
   * algorithm.
   * @return new compressed stream
   */
  public static AbstractStream compress(InputStream inputStream)
  throws IOException
  { 
    // The initial capacity is half of the bytes reported as available, as a guess at the
    // compressed size.
    ResizableByteStream bos = borrow((int) (inputStream.available() * 0.5));
    try
    {
      DeflaterOutputStream dos = new DeflaterOutputStream(bos);
      StreamUtils.copy(inputStream, dos);
      dos.close();
      // The bytes are copied out before the buffer goes back to the pool, so the result does not
      // share the pooled array.
      return new BinaryStream(bos.toByteArray());
    }
    finally
    {
      giveBack(bos);
    }
  }

  private static synchronized ResizableByteStream borrow(int desiredSize)
  {
    if (pool.isEmpty())
      return new ResizableByteStream(desiredSize);

    ResizableByteStream bos = (ResizableByteStream) pool.pop();
    // A reused buffer is emptied and grown only when it is smaller than desiredSize.
    bos.resetTo(desiredSize);
    return bos;
  }

  private static synchronized void giveBack(ResizableByteStream bos)
  {
    pool.push(bos);
  }
}
