package archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that stores naturally-segmented chunks of content to some underlying
 * sink. The length of each chunk is stored as 4 bytes preceding the chunk in the
 * output stream. Finishing (via the finish() method) marks the end of a set of chunks.
 */

public class ChunkedOutputStream extends OutputStream 
{
  /**
   * Each write is framed by a 4-byte length header, and -1 marks the end.
   */
  private byte[] header = new byte[4];
  private OutputStream target;

  public ChunkedOutputStream(OutputStream target)
  {  this.target = target;
  }

  public void write(int b)
  throws IOException
  {  writeHeader(1);
     this.target.write(b);
  }

  public void write(byte[] b, int off, int len)
  throws IOException
  {  writeHeader(len);
     this.target.write(b, off, len);
  }

  private void writeHeader(int len)
  throws IOException
  {  ByteCodec.writeInt(this.header, 0, len);
     this.target.write(this.header);
  }

  public void finish()
  throws IOException
  {  writeHeader(-1);
  }
}
