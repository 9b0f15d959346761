package archive;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * One frame of an archive entry on its way through the archive pipeline: entry, position (seq) in
 * the entry's frames, and data held as a list of chunks of which the first getSize bytes count.
 * Frame 0 carries the entry header; the end frame carries no data. (001's ArchiveItem; 001's own
 * WriteRequest, a chunk of an upload, is WriteChunk.)
 */
public class WriteRequest {
	private FileEntry entry;
	private long seq;
	private boolean end;
	
	// transform type id of the data: 1 stored, 2 deflated, 3 inflated
	private int transformType;
	private List chunks;
	private int size;
	private int rawLength;

	public WriteRequest(FileEntry entry, long seq) {
		this.entry = entry;
		this.seq = seq;
		this.end = false;
		this.transformType = 0;
		this.chunks = null;
		this.size = 0;
		this.rawLength = -1;
	}
	
	public FileEntry getEntry() {
		return entry;
	}
	
	public long getSeq() {
		return seq;
	}
	
	/**
	 * Number of data bytes held in the chunks.
	 */
	public int getSize() {
		return size;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	/**
	 * Length of the data before any transform; a transformed copy keeps the length of the
	 * original.
	 */
	public int getRawLength() {
		return (rawLength < 0) ? size : rawLength;
	}
	
	/**
	 * Length of the data as it is written.
	 */
	public int getPackedLength() {
		return size;
	}
	
	public int getTransformType() {
		return transformType;
	}
	
	public boolean hasChunks() {
		return chunks != null;
	}
	
	public List getChunks() {
		return chunks;
	}
	
	/**
	 * Frame 0 of an entry carries the entry header.
	 */
	public boolean isHeader() {
		return seq == 0;
	}
	
	public boolean isFinal() {
		return end;
	}
	
	public void setEnd(boolean end) {
		this.end = end;
	}
	
	/**
	 * A header frame without data is the whole entry, so the next frame belongs to the next
	 * entry.
	 */
	public boolean startsNewEpoch() {
		return isHeader() && !hasChunks();
	}
	
	/**
	 * Frames with data go through a transform; the end frame passes straight on.
	 */
	public boolean needsTransform() {
		return hasChunks();
	}
	
	/**
	 * Updates the given checksum with the data bytes and returns its value.
	 */
	public long checksum(CRC32 crc) {
		int remaining = size;
		if(chunks != null) {
			for(int i = 0; i < chunks.size() && remaining > 0; i++) {
				byte[] chunk = (byte[]) chunks.get(i);
				int count = (remaining > chunk.length) ? chunk.length : remaining;
				crc.update(chunk, 0, count);
				remaining -= count;
			}
		}
		
		return crc.getValue();
	}
	
	/**
	 * A frame at the same position of the same entry, without data, for a transform to fill.
	 */
	public WriteRequest copyHeader() {
		WriteRequest copy = new WriteRequest(entry, seq);
		copy.end = end;
		copy.rawLength = getRawLength();
		return copy;
	}
	
	public void setData(int transformType, List chunks, int size) {
		this.transformType = transformType;
		this.chunks = chunks;
		this.size = size;
	}
	
	/**
	 * Takes the buffer itself as the only chunk.
	 */
	public void setData(int transformType, byte[] buffer, int length) {
		List list = new ArrayList(1);
		list.add(buffer);
		setData(transformType, list, length);
	}
	
	/**
	 * Copies the bytes, since the caller reuses its buffer.
	 */
	public void setData(int transformType, byte[] buffer, int offset, int length) {
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		setData(transformType, data, length);
	}
}
