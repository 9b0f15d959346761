/*
 * Stands for one index block of an archive being read and loads its entries on demand through
 * ArchiveReader.readEntries. The entries are held by a SoftReference, so they can be dropped under
 * memory pressure and are reloaded on the next request.
 */
package archive;

import arc.archive.ca.impl.io.ArchiveReader;

import java.lang.ref.SoftReference;
import java.util.List;

public class ChunkBlock
{
  private ArchiveReader reader;
  
  private long blockOffset;
  
  private int entryCount;
  
  private SoftReference cache;
  
  public ChunkBlock( ArchiveReader reader, long blockOffset, int entryCount )
  {
    this.reader = reader;
    this.blockOffset = blockOffset;
    this.entryCount = entryCount;
    cache = null;
  }

  public List getEntries( )
  {
    List entries = null;
    // A cleared reference yields null, which triggers the reload below.
    if ( cache != null )
      entries = (List)cache.get( );
    if ( entries == null )
    {
      entries = loadEntries( );
      cache = new SoftReference( entries );
    }
    return entries;
  }

  public ChunkRef getEntry( int k )
  {
    List entries = getEntries( );
    if ( entries == null )
      return null;
    // An index past the loaded list gives null rather than an exception.
    if ( k  >= entries.size( ) )
      return null;
    return (ChunkRef) entries.get( k );
  }
  
  private List loadEntries()
  {
    return reader.readEntries( blockOffset );
  }
  
  public long getEntryCount() {
    return entryCount;
  }
}
