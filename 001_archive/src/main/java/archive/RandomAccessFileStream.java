/*
 * Reads a file through a read-only RandomAccessFile that can seek. The length is captured once at
 * construction, and position2 asks the file channel for the current offset, which bytesRemaining
 * and skip rely on. Construction registers the stream with ResourceTracker. close unregisters it,
 * optionally deletes the file, and sets raf to null, so later seeks and block reads throw and skip
 * returns 0.
 */
package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A Stream that is backed by a file, and that is capable of seeking.
 * <p>
 * A read that fails with an IOException whose (lowercase) message is
 * "interrupted system call" is retried from the offset at which it started.
 */
public class RandomAccessFileStream extends SeekableStream
{  
  private File file;
  private RandomAccessFile raf;
  private long length;
  private boolean deleteOnClose;
  
  public RandomAccessFileStream(File file)
  throws FileNotFoundException
  { this(file, false);
  }

  public RandomAccessFileStream(File file, boolean deleteOnClose)
  throws FileNotFoundException
  {
    this.file = file;
    this.raf = new RandomAccessFile(this.file, "r");
    this.length = file.length();
    this.deleteOnClose = deleteOnClose;
    ResourceTracker.register(this, this.file);
  }
  
  /**
   * Move the file cursor to newOffset.
   */
  public long seek(long newOffset)
  throws IOException
  { if (this.raf == null)
      throw new IOException("Cannot seek - stream has been closed.");
    this.raf.seek(newOffset);
    return newOffset;
  }
  
  /**
   * Errors from the channel are reported as -1 rather than thrown.
   */
  public long position2()
  { if (this.raf == null)
      return -1;
    try
    { return this.raf.getChannel().position();
    }
    catch (Throwable t)
    { return -1;
    }
  }
  
  public int read(byte[] b, int off, int len)
  throws IOException
  { if (this.raf == null)
      throw new IOException("Attempt to read from closed stream.");
    int numberRead = 0; 
    boolean retry = true;

    long oldOffset = this.raf.getFilePointer();
    
    while (retry)
    {
      try
      { return this.raf.read(b, off, len);
      } 
      catch (IOException e)
      {  
        retry = e.getMessage().toLowerCase().equals("interrupted system call");
        if (retry)
        { this.raf.seek(oldOffset);
        }
        else
        { throw e;
        }
      }  
    }

    return numberRead;
  }
  
  public int read()
  throws IOException
  { return this.raf.read();
  }

  /**
   * For example, a 100-byte file read up to offset 40 reports 60.
   */
  public long bytesRemaining()
  { return this.length - this.position2();
  }
  
  public long totalLength()
  { return this.length;
  }
    
  /**
   * Clamps the jump to the file's current length: at offset 90 of a 100-byte file, skip(25) moves
   * to 100 and returns 10.
   */
  public long skip(long position)
  throws IOException
  { 
    if (this.raf == null) return 0L;
    
    long currentPosition = this.position2(); 
    long lengthRemaining = raf.length();

    if (currentPosition+position > lengthRemaining)
      position = lengthRemaining - currentPosition;
    
    this.raf.seek(currentPosition+position);
    return position;
  }

  
  /**
   * Guarded by raf being non-null, so a second close does nothing further.
   */
  public void close()
  throws IOException
  { if (this.raf != null)
    { this.raf.close();
      this.raf = null;
      ResourceTracker.unregister(this, this.file);
      if (this.deleteOnClose)
      { FileUtils.deleteFile(this.file);
      }
    }
  }
}
