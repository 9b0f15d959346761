/*
 * Records where one archive entry lies in the written file: the entry, its start offset, the
 * offset just past its last record, and the size summed from its records' lengths. BlockWriter
 * writes these values into each index entry.
 */
package archive;

public class ChunkRef
{
  private ArchiveItem2 entry;
  
  private long startOffset;
  
  private long endOffset;
  
  private long size;

  public ChunkRef( ArchiveItem2 entry, long startOffset, long endOffset, long length )
  {
    this.entry = entry;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.size = length;
  }

  public ArchiveItem2 getEntry( )
  {
    return entry;
  }
  
  public long getStartOffset( )
  {
    return startOffset;
  }
  
  public long getEndOffset( )
  {
    return endOffset;
  }
  
  public long getSize() {
    return size;
  }
  
  @Override
  public String toString() {
    return "[" + getStartOffset( ) + "-" + getEndOffset( ) + ":" + getEntry( ).getName( ) + ": size=" + size + "]";
  }
}
