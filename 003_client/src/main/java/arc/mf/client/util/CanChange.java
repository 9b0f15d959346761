package arc.mf.client.util;

/**
 * State whose changes can be watched through listeners.
 */
public interface CanChange {
	
	/**
	 * Returns true if this object has changed.
	 */
	public boolean changed();
	
	public void addChangeListener(StateChangeListener scl);
	
	public void removeChangeListener(StateChangeListener scl);
	
	
}
