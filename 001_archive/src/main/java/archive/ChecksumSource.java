package archive;

import java.io.IOException;

/**
 * Interface defining the contract for objects that can compute the 
 * checksum value for a prefix of themselves. The checksum value computed if
 * the prefixLength is less than the total length of the source will usually
 * be fundamentally different to if the checksum was computed only on
 * the total length of the source.
 */

public interface ChecksumSource
{
  /**
   * Returns the checksum of the first prefixLength bytes.
   */
  public long checksumPrefix(long prefixLength)
  throws IOException;
}
