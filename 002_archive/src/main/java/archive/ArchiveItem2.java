package archive;

/**
 * One archive entry: its id, its MIME type (may be null), its name and its size in bytes.
 */
public class ArchiveItem2
{
  private long id;

  private MimeType context;

  private String name;

  /**
   * In bytes; getTimestamp returns this same field.
   */
  private long size;

  public ArchiveItem2( long id, MimeType context, String name, long size )
  {
    this.id = id;
    this.context = context;
    this.name = name;
    this.size = size;
  }

  public long getId( )
  {
    return id;
  }

  public MimeType getContext( )
  {
    return context;
  }

  public String getName( )
  {
    return name;
  }

  public long getSize( )
  {
    return size;
  }

  /**
   * 001's names (its FileEntry) for the type and for the same header field.
   */
  public MimeType getMimeType( )
  {
    // The same field as getContext.
    return context;
  }

  public long getTimestamp( )
  {
    // Returns the size field, so this gives the same value as getSize.
    return size;
  }
}
