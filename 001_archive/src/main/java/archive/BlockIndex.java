package archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Collect index info for blocks in the archive.
 */
public class BlockIndex {
	/**
	 * Archive parent for writing out data
	 */
	private ArchiveWriter2 writer;
	
	/**
	 * List of BlockRef that have not been written to index.
	 */
	private List pending;
	
	/**
	 * Max number of pending BlockRef before we flush out an
	 * index block
	 */
	private int maxPending;
	
	
	/**
	 * Position of prior index block
	 */
	private long indexPosition;
	

	/**
	 * indexPosition -1 means no index block has been written yet. It becomes the parent pointer of
	 * the first index header.
	 */
	public BlockIndex(ArchiveWriter2 writer, int maxPending) {
		this.writer = writer;
		this.pending = new LinkedList();
		this.maxPending = maxPending;
		indexPosition = -1;
	}
	
	/**
	 * Add newly completed data frame details to index
	 * @param file
	 * @param start
	 * @param end
	 * @param size
	 * @throws IOException
	 */
	public synchronized void addEntry(ArchiveItem2 file, long start, long end, long size) 
			throws IOException 
	{
		//if our list is full, we make an index block
		if(pending.size() == maxPending) {
			// Flushing when the list reaches maxPending keeps each index block at maxPending
			// entries or fewer. With 1000, the 1001st entry starts a second block.
			flush();
		}
		
		//add entry info to list so we won't lose it
		pending.add(new BlockRef(file, start, end, size));
	}
	
	
	/**
	 * Write out an index block to file
	 * @throws IOException
	 */
	public void flush() throws IOException {
		if(pending.isEmpty()) {
			//nothing to do
			return;
		}
		
		// The index must be written before the list is cleared; writeIndex reads pending.
		writeIndex();
		
		//clear pending list so we can refill it
		pending.clear();
	}
	

	/**
	 * This is called when finishing the archive.
	 * @param bytesWritten
	 * @param frameCount
	 * @throws IOException
	 */
	public void finish(long bytesWritten, long frameCount) throws IOException {
		//write out last index block
		flush();
		
		//before we finish we write out the index footer
		writeFooter(bytesWritten, frameCount);
	}
	
	
	/**
	 * Each index block records the position of the one before it, forming a chain backwards from
	 * the last. The footer stores the last position.
	 */
	private void writeIndex() throws IOException {
		//first step is to build the index entries to get stats
		int totalSize = 0;
		List entries = new ArrayList(pending.size());
		for(Iterator xpend = pending.iterator(); xpend.hasNext();) {
			BlockRef blockRef = (BlockRef) xpend.next();
			IndexEntry entry = 
					new IndexEntry(blockRef.getFile().getMimeType(),
							blockRef.getFile().getName());
			// Per entry, 40 fixed bytes plus prefix and name bytes. Example: a 9-byte prefix and a
			// 7-byte name add 56.
			entries.add(entry);
			
			//each entry has 4 64-bit items and 2 32-bit lengths plus name
 			totalSize += 40 + entry.getTotalLength();
		}
		
		//write index header
		indexPosition = writer.writeIndexHeader(entries.size(), 
				totalSize,  indexPosition); 
		
		//write out an entry for each block in pending list
		byte[] header = new byte[40];
		// bx stays aligned with pending because entries was built in the same iteration order.
		int bx = 0;
		for(Iterator xpend = pending.iterator(); xpend.hasNext();) {
			BlockRef blockRef = (BlockRef) xpend.next();
			ArchiveItem2 file = blockRef.getFile();
			
			long fileId = file.getId();
			long startRel = blockRef.getStart();
			long endRel = blockRef.getEnd();
			
			//pick out next entry to be written
			IndexEntry entry = (IndexEntry) entries.get(bx++);
			
			//write out the fixed header part
			ByteCodec.writeLong(header, 0, fileId);
			ByteCodec.writeLong(header, 8, startRel);
			ByteCodec.writeLong(header, 16, endRel);
			ByteCodec.writeLong(header, 24, blockRef.getSize());
			ByteCodec.writeInt(header, 32, entry.getPrefixLength());
			ByteCodec.writeInt(header, 36, entry.getNameLength());
			
			writer.writeBytes(header, 0, 40);
			
			//add bytes of the mime type prefix of the name
			if(entry.getPrefixBytes() != null) {
				writer.writeBytes(entry.getPrefixBytes(), 0, entry.getPrefixLength());
			} 
			
			//now we write the name
			writer.writeBytes(entry.getNameBytes(), 0, entry.getNameLength());
		}
		
	}

	/**
	 * 24 bytes: last index position, the given data position and frameCount. They are written as
	 * one blob frame.
	 */
	private void writeFooter(long dataPosition, long frameCount) throws IOException {
		byte[] footer = new byte[24];
		ByteCodec.writeLong(footer, 0, indexPosition);
		ByteCodec.writeLong(footer, 8, dataPosition);
		ByteCodec.writeLong(footer, 16, frameCount);
		
		writer.writeBlob(footer, 0, footer.length);
	}

}
