package archive;

import java.io.IOException;

/**
 * Simple stream backed by a location in a binary stream buffer.
 */
public class BinaryStream extends AbstractStream
{
  private int start;
  private int position;
  private byte[] data;
  private int end;
  
  /**
   * Construct a new stream that wraps the given data.
   */
  public BinaryStream(byte[] data)
  { this.data = data;
    this.position = 0;
    this.start = 0;
    this.end = data.length;
  }
  
  /**
   * Construct a new nested-stream that wraps the given stream data, but that
   * only uses the stream data within the given start and end offset range.
   * Seeking operations are then relative to the start offset, and if seeking
   * past the end offset, an IOException is thrown.
   * @param data the buffer data that the nested stream should be backed by
   * @param start the start offset within the data that the nested stream
   *   leftmost byte is the first byte.
   * @param end the end offset within the data that the nested stream
   *   rightmost byte is the last byte.
   */
  public BinaryStream(byte[] data, int start, int end)
  { this.data = data;
    this.position = start;
    this.start = start;
    this.end = end;
  }

  /**
   * @see AbstractStream#isSeekable()
   */
  public boolean isSeekable()
  { return true;
  }
  
  public long seek(long pos)
  throws IOException
  {
    // pos is checked against the length of the range, and the new position is
    // start plus pos.
    if (pos < 0 || pos >= this.end - this.start)
      throw new IOException("Attempt to seek past end of binary stream: seeking to pos " + pos + ", when maxmimum position is: " + (this.end-this.start-1));
      
    this.position = this.start + (int) pos;
    return this.position;
  }
  
  public int available()
  { return this.end-this.position;
  }
  
  public int read()
  { if (this.position == this.end)
      return -1;
        
    byte b = this.data[this.position++];
    // Maps a signed byte to the 0 to 255 range that InputStream requires, so -1 can still mean end
    // of stream.
    if (b < 0)
      return 256+b; // convert from [-128..-1] to [128..255]
    else
      return b;
  }
  
  public int read(byte[] buf, int off, int len)
  {
    // Returns -1 only at end, and a request of len 0 before the end returns 0.
    if (this.position == this.end)
      return -1;
      
    int numberLeft = this.available();
    if (len > numberLeft)
      len = numberLeft;

    System.arraycopy(this.data, this.position, buf, off, len);
    this.position += len;
    return len;
  }
  
  public long skip(long n)
  { long numberLeft = this.bytesRemaining();
    if (n > numberLeft)
      n = numberLeft;
    // n is not checked for being negative, so a negative n moves the position backward.
    this.position += n;
    return n;
  }
    
  public long bytesRemaining()
  { return this.available();
  }
  
  public long totalLength()
  { return this.end;
  }
}
