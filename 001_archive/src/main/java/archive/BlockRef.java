package archive;

/**
 * Reference to a chunk of data in the archive
 */
public class BlockRef {
	private ArchiveItem2 file;
	private long start;
	private long end;
	private long size;
	
	/**
	 * As filled by ArchiveWriter2, start and end are output offsets of the entry's first frame and
	 * of the byte after its last. size is the packed byte total.
	 */
	public BlockRef(ArchiveItem2 file, long start, long end, long size) {
		this.file = file;
		this.start = start;
		this.end = end;
		this.size = size;
	}
	
	/**
	 * @return the file
	 */
	public ArchiveItem2 getFile() {
		return file;
	}
	
	/**
	 * @return the start
	 */
	public long getStart() {
		return start;
	}
	
	/**
	 * @return the end
	 */
	public long getEnd() {
		return end;
	}
	
	/**
	 * Overall size of block
	 * @return
	 */
	public long getSize() {
		return size;
	}
	
	@Override
	public String toString() {
		return "["+ getStart()+"-"+getEnd()+":"+getFile().getName()+
			": size="+size+"]";
	}
}
