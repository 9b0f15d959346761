/*
 * Holds the result of a server checksum lookup: either existence only, or a checksum together with
 * the content length it covers.
 */
package archive;

class ChecksumResult{
	/**
	 * Existence-only form; checksum and length stay zero.
	 */
	public ChecksumResult(boolean exists){
		this.exists = exists;
	}
	
	public ChecksumResult(long csum,long length){
		this.exists = true;
		this.checksum = csum;
		this.length = length;
	}
	
	public boolean exists(){
		return this.exists;
	}
	
	public long getChecksum(){
		return this.checksum;
	}
	
	public long getLength(){
		return this.length;
	}
	
	private boolean exists;
	private long checksum;
	private long length;
}
