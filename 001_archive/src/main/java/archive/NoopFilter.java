package archive;

/**
 * Transform that does not change data. 
 */
public class NoopFilter extends Transform {
	/** A standard reference instance. */
	public static final TransformType STORE = new NoneFactory();
	
	/**
	 * @param next
	 */
	protected NoopFilter(ItemSink next) {
		super(next);
	}
	
	/**
	 * Returns the same instance unchanged.
	 */
	protected WriteRequest transform(WriteRequest item) {
		return item;
	}
}
