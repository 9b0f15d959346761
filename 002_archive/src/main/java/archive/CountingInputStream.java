/*
 * Wraps an InputStream and tallies the bytes actually read through it, exposing the tally as
 * totalLength. Both read methods delegate to the wrapped stream and add only what it returned to
 * count. close also closes the wrapped stream.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;

/**** This reader does not know the length of input
 */

public class CountingInputStream
  extends DescribedInputStream
{
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private boolean closeUnderlying;
  private InputStream stream;
  private long count;
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public CountingInputStream (InputStream stream)
  {
    
    this.stream = stream;
    
    this.closeUnderlying = true;
    
    // -1 marks that nothing has been read yet, so totalLength reports -1 until the first read
    // returns data.
    count = -1;
    
  } // CountingInputStream()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OP
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public int read (byte[] buffer, int start, int length)
    throws IOException
  {
    
    int count = this.stream.read (buffer, start, length);
    
    if (count == -1)
      return -1;
    
    // The first successful read replaces the -1 marker instead of adding to it; e.g. reads of 100
    // and then 50 bytes leave count at 150.
    if (this.count == -1)
      this.count = count;
    else
      this.count += count;
    
    return count;
    
  } // read()



  public int read()
    throws IOException
  {
    
    int b = this.stream.read();
    
    if (b != -1) {
      
      if (count == -1)
        count = 1;
      else
        count ++;
      
    }
    
    return b;
    
  } // read()



  public long remaining()
  {
    
    // Always -1, so EntryReader.skipRemaining skips nothing for this stream.
    return -1;
    
  } // remaining()



  public long totalLength()
  {
    
    return count;
    
  } // totalLength()



  public int available()
     throws IOException
  {
  
    return stream.available();
    
  } // available()



  public void close()
    throws IOException
  {
    
    if (closeUnderlying)
      stream.close();
    
  } // close()



} // CountingInputStream
