package archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * A Reader that automatically, and efficiently, reads standard Unicode text,
 * detecting the byte-order-marks for UTF-8, UTF-16BE, UTF-16LE, UTF-32BE and
 * UTF-32LE, and derives the specific underlying charset.
 * <p>You should wrap a {@link BufferedReader} around this reader in order
 * to be most efficient.</p>
 */

public class UnicodeReader
  extends Reader
{

  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTANTS
  //
  //////////////////////////////////////////////////////////////////////////////

  public final static byte[] utf8Bom    = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
  /**
   * Each BOM is the byte sequence of U+FEFF in that encoding.
   */
  public final static byte[] utf16BeBom = new byte[] {(byte) 0xFE, (byte) 0xFF};
  public final static byte[] utf16LeBom = new byte[] {(byte) 0xFF, (byte) 0xFE};
  public final static byte[] utf32BeBom = new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF};
  /**
   * The UTF-32LE BOM starts with the UTF-16LE BOM, so it must be tested before UTF-16LE or it
   * would be read as UTF-16LE.
   */
  public final static byte[] utf32LeBom = new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00};

  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private Reader reader;
  

  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public UnicodeReader (InputStream input, String fallbackCharset)
    throws IOException
  {
    
    // Pushback capacity of 4 matches the longest BOM, so every byte read for detection can be put
    // back.
    PushbackInputStream pis = new PushbackInputStream (input, 4);
    
    String charset = detectCharset (pis);
    
    // Without a BOM the caller's charset is used; if that is null too, the InputStreamReader
    // constructor fails.
    if (charset == null)
      charset = fallbackCharset;
    
    // Wraps the pushback stream so the bytes unread after detection are decoded first.
    reader = new InputStreamReader (pis, charset);
    
  } // UnicodeReader()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private String detectCharset (PushbackInputStream in)
    throws IOException
  {
    
    byte[] bom = new byte [4];
    
    // Reads up to 4 bytes; a stream shorter than 4 bytes yields a smaller length, which startsWith
    // checks.
    int length = readUpTo (in, bom);
    
    String charset = null;
    
    if (length <= 0) {
      
      // no initial chars, qualifies as empty, no charset is specified
      
    }
    else if (startsWith (bom, length, utf32BeBom)) {
      
      // For UTF-32 nothing is unread, since the BOM fills all 4 bytes read.
      charset = "UTF-32BE";
      
    }
    else if (startsWith (bom, length, utf32LeBom)) {
      
      charset = "UTF-32LE";
      
    }
    else if (startsWith (bom, length, utf16BeBom)) {
      
      charset = "UTF-16BE";
      
      // unconsume remaining bytes, excluding bom
      
      in.unread (bom, 2, length - 2);
      
    }
    else if (startsWith (bom, length, utf16LeBom)) {
      
      charset = "UTF-16LE";
      
      // unconsume remaining bytes, excluding bom
      
      in.unread (bom, 2, length - 2);
      
    }
    else if (startsWith (bom, length, utf8Bom)) {
      
      charset = "UTF-8";
      
      // unconsume remaining bytes, excluding bom
      
      in.unread (bom, 3, length - 3);
      
    }
    else {
      
      // first 4 bytes do not form valid bom, use all, could still be a
      // non-unicode character set such us US-ASCII
      
      in.unread (bom, 0, length);
      
    }
      
    return charset;
  
  } // detectCharset()


  
  private static boolean startsWith (byte[] data, int length, byte[] match)
  {
    
    // Guards against matching stale bytes past what was actually read.
    if (length < match.length)
      return false;
    
    for (int ii = 0; ii < match.length; ++ ii)
      if (data [ii] != match [ii])
        return false;
    
    return true;
    
  } // startsWith()

    
  
  private int readUpTo (PushbackInputStream in, byte[] data)
    throws IOException
  {
    
    int index = 0;
    
    int length = data.length;
    
    while (length > 0) {
      
      // A single read may return fewer bytes than asked, so reading repeats until full or end of
      // stream.
      int result = in.read (data, index, length);
      
      // Returns the number of bytes read before end of stream, which can be 0.
      if (result == -1)
        return data.length - length;
      
      length -= result;
      
      if (length == 0)
        break;
      
      index += result;
      
    }
    
    return data.length;
    
  } // readUpTo()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OVERRIDES
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public void close()
    throws IOException
  {
  
    reader.close();
    
  } // close()



  /**
   * Plain delegation; detection has already consumed the BOM.
   */
  public int read (char[] buffer, int offset, int length)
    throws IOException
  {
    
    return reader.read (buffer, offset, length);
    
  } // read()

  
  
} // UnicodeReader
