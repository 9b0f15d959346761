package archive;

import arc.message.DimeRecord;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractStream extends InputStream
{
  private long markPosition = -1;
  private String name = null;
  private String contentType = null;
  private String label = null;
  private Long knownLength = null;
  private ResultMeta metadata = null;
  
  public int available()
  throws IOException
  { long numberLeft = this.bytesRemaining();
    // Clamps to Integer.MAX_VALUE, since available returns an int.
    if (numberLeft > Integer.MAX_VALUE)
      return Integer.MAX_VALUE;
    return (int) numberLeft;
  }
  
  public abstract long bytesRemaining();
  public abstract long totalLength();
  
  /**
   * Returns true if and only if the subclass is capable of seeking.
   */
  public boolean isSeekable()
  { return false;
  }

  /**
   * Seek to the given pos location in the stream. Seeking by pos refers to the number of
   * bytes offset from the start of the stream.
   * NOTE: isSeekable() returns true only for seekable streams (streams that can seek).
   * @param pos number of bytes offset from the start of the stream
   * @see AbstractStream#isSeekable()
   */
  public long seek(long pos)
  throws IOException
  { throw new IOException("Seeking not supported");
  }
  
  /**
   * The base class returns -1 to mean the position is unknown.
   */
  public long position2()
  throws IOException
  { return -1;
  }

  public String getName2()
  { return this.name;
  }
  
  public void setName(String name)
  { this.name = name;
  }
  
  public String getContentType()
  { return this.contentType;
  }
  
  public void drain()
  throws DimeRecord.ExInvalidDIMEFormat, IOException
  { 
    // Skips until nothing is reported left, and a stream whose skip makes no progress would loop
    // forever.
    while (available() > 0)
    { skip(available());
    }
  }
}
