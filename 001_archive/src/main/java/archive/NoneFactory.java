/*
 * Type 1 pass-through: both directions wrap the next sink in a NoopFilter, forwarding items
 * unchanged.
 */
package archive;

/**
 * Class to return none filter encoding
 */
final class NoneFactory implements TransformType {
	public int typeId() {
		return 1;
	}
	
	public Transform createTransform(ItemSink next) {
		return new NoopFilter(next);
	}
	
	public Transform createReverseTransform(ItemSink next) {
		return new NoopFilter(next);
	}	
}
