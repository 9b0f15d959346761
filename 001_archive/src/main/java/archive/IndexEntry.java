package archive;

import java.io.UnsupportedEncodingException;

/**
 * Information about a data block for indexing in the archive file.
 */
class IndexEntry {
	private byte[] prefixBytes;
	private byte[] nameBytes;

	/**
	 * A null type gives no prefix and a prefix length of 0. The names are UTF-8, so the lengths
	 * are byte counts, not character counts.
	 */
	public IndexEntry(MimeType type, String filename) throws UnsupportedEncodingException {
		//assume we are using utf8 for encoding names
		if(type == null) {
			prefixBytes = null;
		} else {
			prefixBytes = type.getName().getBytes("utf8");
		}
		
		// A null filename throws here.
		nameBytes = filename.getBytes("utf8");
	}
	
	public byte[] getPrefixBytes() {
		return prefixBytes;
	}
	
	public int getPrefixLength() {
		if(prefixBytes == null) {
			return 0;
		}
		
		return prefixBytes.length;
	}
	
	public byte[] getNameBytes() {
		return nameBytes;
	}
	
	public int getNameLength() {
		return nameBytes.length;
	}
	
	
	public int getTotalLength() {
		//sum of prefix and name lengths
		if(prefixBytes == null) {
			return nameBytes.length;
		}
		
		return prefixBytes.length + nameBytes.length;
	}
}
