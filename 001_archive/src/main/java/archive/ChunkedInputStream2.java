package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for reading input that has been written (in whatever segments it
 * was naturally written in) into a ChunkedOutputStream. The ChunkedInputStream2
 * is the conjugate to the ChunkedOutputStream, and can be used to read in 
 * any content output to a ChunkedOutputStream, using simple java.io.InputStreams.
 */

public class ChunkedInputStream2 extends InputStream  
{
  private byte[] header = new byte[4];
  private InputStream source;

  private int  remaining;

  public ChunkedInputStream2(InputStream source)
  {  this.source = source;
     this.remaining = 0;
  }

  /**
   * WARNING: this method will return the number of bytes before the next chunk header. Until
   * all chunks are processed, this will be the maximum of any future available() calls;
   * even if more than the available() number of bytes are read afterward.
   */
  public int available() 
  throws IOException
  {  if (remaining == -1) return 0;

     // Reads the next chunk header when the current chunk is used up, so this call can block.
     if (remaining == 0)
       remaining = readChunkLength();
     return remaining;
  }

  public int read()
  throws IOException
  {  if (remaining == -1) return -1;

     if (remaining == 0)
     {  remaining = readChunkLength();
        if (remaining == -1) return -1;
     }

     int b = this.source.read();
     if (b != -1) remaining--;
     return b;
  }

  public int read(byte[] b, int off, int len)
  throws IOException
  {  if (remaining == -1) return -1;

     if (remaining == 0)
     {  remaining = readChunkLength();
        if (remaining == -1) return -1;
     }

     int numberStillNeeded = len;
     int maxToRead = numberStillNeeded;

     if (maxToRead > remaining)
       maxToRead = remaining;

     // Reads at most to the end of the current chunk, so one call never spans two chunks.
     int numberRead = source.read(b, off, maxToRead);
     // A -1 from the source at end of stream is subtracted here too, which raises remaining.
     remaining -= numberRead;

     return numberRead;
  }

  private int readChunkLength()
  throws IOException
  { int n = 0;
    while (n < header.length)
    {  int r = source.read(header, n, header.length - n);
       if (r == -1) return -1;
       n += r;
    }
    return ByteCodec.readInt(header, 0);
  }
}
