package archive;

/**
 * One entry of an archive as an EntryReader hands it out: its name, whether it is a directory, and
 * a stream over its data.
 */
public interface ChunkEntry
{
  public String getName();

  /**
   * BinaryArchiveReader sets this for names ending in "/".
   */
  public boolean isDirectory();

  public DescribedInputStream getStream();
}
