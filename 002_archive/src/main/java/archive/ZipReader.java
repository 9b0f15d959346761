package archive;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip archive entry by entry with java.util.zip.ZipInputStream, as the stream arrives.
 */
public class ZipReader extends EntryReader
{
  private ZipInputStream zip;

  /**
   * The compression level only matters when writing; reading does not use it.
   */
  public ZipReader (DescribedInputStream input, int level)
  {
    zip = new ZipInputStream (input);
  }

  /**
   * Returns null once the archive has no more entries.
   */
  public ChunkEntry next (boolean withData)
    throws IOException
  {
    // Moving to the next entry skips whatever the caller left unread of the previous one.
    ZipEntry ze = zip.getNextEntry();

    // A null entry marks the end of the archive, and callers stop there.
    if (ze == null)
      return null;

    // The entry's stream ends with the entry; closing it leaves the archive open.
    ReaderEntry entry = new ReaderEntry (ze.getName(), ze.isDirectory(), new DelegatingInputStream (zip));

    return withData ? entry.load() : entry;
  }
}
