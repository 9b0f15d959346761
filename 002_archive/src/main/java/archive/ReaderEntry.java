package archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The ChunkEntry the archive readers return. Its stream reads straight from the archive, so it is
 * valid until the reader moves to the next entry, unless load() has read the data into memory.
 */
class ReaderEntry implements ChunkEntry
{
  private String name;
  private boolean directory;
  private DescribedInputStream stream;

  ReaderEntry(String name, boolean directory, DescribedInputStream stream)
  {
    this.name = name;
    this.directory = directory;
    this.stream = stream;
  }

  public String getName()
  {
    return name;
  }

  public boolean isDirectory()
  {
    return directory;
  }

  public DescribedInputStream getStream()
  {
    return stream;
  }

  /**
   * Reads the rest of the data into memory, for readers asked for entries with their data.
   */
  ReaderEntry load() throws IOException
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    StreamUtils.copy(stream, data);
    stream = new ByteArrayStream(data.toByteArray());
    return this;
  }
}
