/*
 * Collects index entries for finished archive entries and writes them through ArchiveWriter as
 * index blocks, each linked to the offset of the block before it. addEntry buffers ChunkRefs and
 * writes a block when maxPending of them are held. finish writes the rest and then a footer
 * holding the last block's offset, the total size and the entry count, so the blocks can be walked
 * backwards from the end.
 */
package archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BlockWriter
{
  private ArchiveWriter writer;

  private List pendingEntries;

  private int maxPending;
  
  /**
   * Offset of the last block written, or -1 before any; each block header stores the previous
   * value, so -1 ends the chain.
   */
  private long previousBlockOffset;

  public BlockWriter( ArchiveWriter writer, int maxPending )
  {
    this.writer = writer;
    this.pendingEntries = new LinkedList();
    this.maxPending = maxPending;
    previousBlockOffset = -1;
  }

  public synchronized void addEntry( ArchiveItem2 entry, long startOffset, long endOffset, long size ) throws IOException
  {
    // Flushing before the add keeps each block at no more than maxPending entries.
    if ( pendingEntries.size( ) == maxPending )
      flush( );
    pendingEntries.add( new ChunkRef( entry, startOffset, endOffset, size ) );
  }

  public void flush( ) throws IOException
  {
    // An empty buffer writes nothing, so finish with no entries writes only the footer.
    if ( pendingEntries.isEmpty( ) )
      return;
    writeBlock( );
    pendingEntries.clear( );
  }

  public void finish( long totalLength, long totalEntries ) throws IOException {
    flush( );
    writeFooter( totalLength, totalEntries );
  }

  private void writeBlock( ) throws IOException
  {
    // Fix up the entries

    int entryDataSize = 0;
    // The first pass encodes names and comments so the block's length is known before its header
    // is written.
    List entryRecords = new ArrayList( pendingEntries.size( ) );
    for ( Iterator i = pendingEntries.iterator( ); i.hasNext( ); )
    {
      ChunkRef item = (ChunkRef)i.next( );
      EntryRecord record = new EntryRecord( item.getEntry( ).getContext( ), item.getEntry( ).getName( ) );
      entryRecords.add( record );
      // Each entry takes a 40-byte fixed part plus its comment and name bytes; a 5-byte name with
      // no comment adds 45.
      entryDataSize += 40 + record.getTotalLength( );
    }
    
    // Write the block header

    previousBlockOffset = writer.writeBlockHeader( entryRecords.size( ), entryDataSize, previousBlockOffset );

    // Write the entries

    byte header[] = new byte[ 40 ];
    int i = 0;
    for ( Iterator j = pendingEntries.iterator( ); j.hasNext( ); )
    {
      ChunkRef item = (ChunkRef)j.next( );
      ArchiveItem2 entry = item.getEntry( );
      long startOffset = item.getStartOffset( );
      long endOffset = item.getEndOffset( );
      // Records are matched to pending entries by position, because both lists follow the same
      // order.
      EntryRecord record = (EntryRecord)entryRecords.get( i++ );
      int offset = 0;
      offset = ByteCodec.putLong( header, 0, entry.getId( ) );
      offset = ByteCodec.putLong( header, 8, startOffset );
      offset = ByteCodec.putLong( header, 16, endOffset );
      offset = ByteCodec.putLong( header, 24, item.getSize( ) );
      offset = ByteCodec.putInt( header, 32, record.getCommentLength( ) );
      offset = ByteCodec.putInt( header, 36, record.getNameLength( ) );
      // Fixed part: id, start offset, end offset and size as longs, then the comment and name
      // lengths as ints.
      writer.writeBytes( header, 0, offset );
      
      // A null comment has length 0 in the fixed part, and no bytes are written for it.
      if ( record.getCommentBytes( ) != null )
        writer.writeBytes(record.getCommentBytes( ), 0, record.getCommentLength( ) );
      writer.writeBytes(record.getNameBytes( ), 0, record.getNameLength( ) );
    }
  }

  /**
   * The footer goes out as a type 5 data block with a 24-byte payload.
   */
  private void writeFooter( long totalLength, long totalEntries ) throws IOException {
    int offset = 0;
    byte header[] = new byte[ 24 ];
    offset = ByteCodec.putLong( header, offset, previousBlockOffset );
    offset = ByteCodec.putLong( header, offset, totalLength );
    offset = ByteCodec.putLong( header, offset, totalEntries );
    writer.writeDataBlock( header, 0, header.length );
  }

}
