package archive;

/**
 * Epoch and counter position of an item in the sequence.
 */
class SequenceKey implements Comparable {
	private long epoch;
	private long counter;
	
	public SequenceKey(long epoch, long counter) {
		this.epoch = epoch;
		this.counter = counter;
	}
	
	public long getEpoch() {
		return epoch;
	}
	
	public long getCounter() {
		return counter;
	}
	
	public long getMajor() {
		return getEpoch();
	}
	
	public long getMinor() {
		return getCounter();
	}
	
	/**
	 * Orders by epoch first, then counter. Example: (1,99) sorts before (2,0).
	 */
	public int compareKey(SequenceKey that) {
		//we always compare epochs first
		if(this.getEpoch() < that.getEpoch()) {
			return -1; 
		}
		if(this.getEpoch() > that.getEpoch()) {
			return 1;
		}
		
		//epochs are the same so compare counters
		if(this.getCounter() < that.getCounter()) {
			return -1;
		}
		if(this.getCounter() > that.getCounter()) {
			return 1;
		}
		
		//totally equal
		return 0;
	}

	/**
	 * The key's epoch is compared with the entry id, not with a separate epoch field.
	 */
	public boolean matches(WriteRequest item) {
		if(this.getEpoch() != item.getEntry().getId()) {
			return false;
		}
		
		return this.getCounter() == item.getSeq();
	}
	
	public String toString() {
		return "[E="+getEpoch()+", C="+getCounter()+"]";
	}

	/**
	 * TreeMap lookups with freshly built keys rely on this, since equals and hashCode are not
	 * overridden.
	 */
	public int compareTo(Object that) {
		return this.compareKey((SequenceKey) that);
	}
}
