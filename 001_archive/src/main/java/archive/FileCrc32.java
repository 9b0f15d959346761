package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * FileCrc32 is a CRC32 subclass, with static helpers for computing the CRC32
 * of files and streams.
 */
public class FileCrc32 extends CRC32
{
  /**
   * Never assigned in this class, so getValue always falls through to the plain CRC32 value.
   */
  private Long cachedValue;

  public long getValue()
  {
    if (this.cachedValue == null)
      return super.getValue();
    else
      return cachedValue.longValue();
  }

  /**
   * Compute the CRC32 over the content of a file.
   * @param srcFile the input file
   * @return the computed checksum
   */
  public static long computeFileCrc(File srcFile)
  throws IOException
  {
    InputStream fin = new FileInputStream(srcFile);
    try
    {
      return FileCrc32.computeStreamCrc(fin);
    }
    finally
    {
      fin.close();
    }
  }


  /**
   * Compute the CRC32 over the content of a stream.
   * @param stream the input stream
   * @return the computed checksum
   */
  public static long computeStreamCrc(InputStream stream)
  throws IOException
  {
    return computeStreamCrcLimited(stream, Long.MAX_VALUE);
  }

  /**
   * Compute the CRC32 for a prefix of a stream (limiting the CRC computation for the prefix
   * with the input length). If maxLength is less than the stream length, then the CRC computed
   * for this prefix will be fundamentally different to the CRC computed for the full stream.
   * @param stream the input stream
   * @param maxLength the upper limit (maximum) length that should be written to the CRC value
   * @return the computed checksum
   */
  public static long computeStreamCrcLimited(InputStream stream, long maxLength)
  throws IOException
  {
    CRC32 crcValue = new CRC32();
    long totalRead = 0;
    byte[] buffer = new byte[512];
    boolean read = true;
    while (read)
    {
      int count = buffer.length;
      // Trims the last read so it never goes past maxLength, for example with maxLength 1000 the
      // third read asks for 488 bytes.
      if (totalRead + count > maxLength)
        count = (int) (maxLength-totalRead);

      int countRead = stream.read(buffer, 0, count);
      // End of stream before maxLength ends the loop, and the CRC covers only what was read.
      if (countRead == -1)
        break;

      crcValue.update(buffer, 0, countRead);
      // Adds countRead, so a short read is counted as only the bytes that actually arrived.
      totalRead += countRead;
      if (totalRead >= maxLength)
        break;
    }

    return crcValue.getValue();
  }
}
