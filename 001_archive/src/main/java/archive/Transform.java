package archive;

import java.util.zip.DataFormatException;

/**
 * Superclass for automatically applying transform as part of pipeline data.
 */
public abstract class Transform implements ItemSink {
	/**
	 * Item sink to pass transformed items on to.
	 */
	private ItemSink next;
	
	/**
	 * Basic constructor only used by subclasses.
	 * @param next sink to pass transformed items to
	 */
	protected Transform(ItemSink next) {
		// next is fixed for the life of the transform.
		this.next = next;
	}
	
	/**
	 * True if this transform applies to the item. This can be 
	 * overridden by subclasses so that some frames 
	 * do not need transforms applied.
	 * @param item
	 * @return true if the transform applies
	 */
	public boolean accepts(WriteRequest item) {
		// Default applies to every item; DeflateFilter declines items under 16 bytes.
		return true;
	}

	/**
	 * Final, so every subclass forwards exactly one item per call, transformed if accepted.
	 */
	@Override
	public final void accept(WriteRequest item)
			throws DataFormatException {
		//we send this item to the remains of the pipeline
		WriteRequest trans = accepts(item) ? transform(item) : item;
		next.accept(trans);
	}
	
	/**
	 * Perform actual data change to convert item to its transformed state. 
	 * Subclasses must implement.
	 * @param item original code item to change
	 * @return transformed copy of item
	 */
	protected abstract WriteRequest transform(WriteRequest item)
			throws DataFormatException;
}
