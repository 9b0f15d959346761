/*
 * Pairs a DEFLATE compressing filter with its inflating reverse; only the compressing side
 * receives the stored compression level.
 */
package archive;

public class DeflateFactory implements TransformType {
	private int level;
	
	public DeflateFactory(int level) {
		this.level = level;
	}
	
	public int typeId() {
		return 2;
	}
	
	public Transform createTransform(ItemSink next) {
		return new DeflateFilter(next, level);
	}

	public Transform createReverseTransform(ItemSink next) {
		return new InflateFilter(next);
	}
}
