/*
 * OutputStream that collects written bytes in a growing array and decodes them as UTF-8 text on
 * demand. write appends one byte and grows the array by 32 bytes whenever it is full. decode turns
 * the first count bytes into a String, and toString does the same but returns the exception
 * message instead of throwing.
 */
package archive;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class StringByteBuffer
  extends OutputStream
{
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////
 
  private byte[] buffer;
  private int count;
  private String charset;
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public StringByteBuffer()
  {
    
    buffer = new byte [32];
    count = 0;
    
    charset = "UTF-8";
    
  } // StringByteBuffer()
  
  
  
  public StringByteBuffer (int capacity)
  {
    
    // -1 selects the default capacity of 32 bytes.
    if (capacity == -1)
      buffer = new byte [32];
    else
      buffer = new byte [capacity];
    
    count = 0;
    
    charset = "UTF-8";
    
  } // StringByteBuffer()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  PROPERTY OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public String toString()
  {
   
    try {
      return decode();
    }
    catch (Throwable t) {
      return t.getLocalizedMessage();
    }
    
  } // toString()



  public String decode()
    throws UnsupportedEncodingException
  {
    
    // Only the first count bytes are decoded, and the unused tail of the array is ignored.
    return new String (buffer, 0, count, charset);
    
  } // decode()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OUTPUTSTREAM IMPLEMENTATION
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public void write (int b)
  {
    
    // Growth is linear: a default buffer grows from 32 to 64 bytes on the 33rd write, and each
    // further 32 bytes costs another full copy.
    if (count == buffer.length)
      grow (32);
    
    buffer [count ++] = (byte) b;
    
  } // write()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  HELPERS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private void grow (int length)
  {
    
    byte[] nb = new byte [buffer.length + length];
    
    System.arraycopy (buffer, 0, nb, 0, buffer.length);
    
    buffer = nb;
    
  } // grow()
  
  
  
} // StringByteBuffer
