/*
 * CRC32 subclass whose static checksum computes the CRC of at most length bytes from a stream,
 * reading in 512-byte chunks.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class LimitedCrc32
  extends CRC32
{
  
  

  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private Long value;



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OVERRIDES
  //
  //////////////////////////////////////////////////////////////////////////////

  public long getValue()
  {

    // When no value is stored, getValue falls back to the checksum accumulated by CRC32.
    if (value == null)
      return super.getValue();
    else
      return value.longValue();

  } // getValue()




  //////////////////////////////////////////////////////////////////////////////
  //
  //  STATIC OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public static long checksum (InputStream input, long length)
    throws IOException
  {

    CRC32 crc32 = new CRC32();

    byte[] buffer = new byte [0x200];

    int read;

    long total = 0;

    boolean active = true;

    while (active) {

      int size = buffer.length;

      // The last chunk is shortened so that no bytes past length are consumed; e.g. length 1000
      // reads 512 and then 488 bytes. Length 0 makes a zero-length read and stops with the CRC of
      // no data.
      if (total + size > length)
        size = (int) (length - total);

      read = input.read (buffer, 0, size);

      // An early end of stream ends the loop with the CRC of whatever was read.
      if (read == -1)
        break;

      crc32.update (buffer, 0, read);

      total += read;

      if (total >= length)
        break;

    } // foreach_buffer

    return crc32.getValue();

  } // checksum()



} // LimitedCrc32
