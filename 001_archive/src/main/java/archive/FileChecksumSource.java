package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Implementation of a ChecksumSource that introspects files, and returns a CRC32
 * value over a prefix of the file.
 */

public class FileChecksumSource implements ChecksumSource
{
  /**
   * The file is reopened on each checksum call and closed again afterward.
   */
  private File file;

  /**
   * Construct a new instance that will introspect the given file when its 
   * checksumPrefix method is called.
   */
  public FileChecksumSource(File file)
  {  this.file = file;
  }

  /**
   * Compute the CRC32 for the prefixLength bytes of the file that this object is configured
   * to wrap. If the value of prefixLength is less than the total length of the file,
   * only a prefix of the file will be introspected when computing the checksum value.
   * @param prefixLength the length of the prefix that should be taken into 
   *        account when computing the checksum value.
   */
  public long checksumPrefix(long prefixLength)
  throws IOException
  {
    FileInputStream inputStream = new FileInputStream(this.file);
    try
    {
      // A prefixLength longer than the file gives the CRC of the whole file.
      return FileCrc32.computeStreamCrcLimited(inputStream, prefixLength);
    }
    finally
    {
      // Always closes the stream, even when the checksum throws.
      inputStream.close();
    }
  }
}
