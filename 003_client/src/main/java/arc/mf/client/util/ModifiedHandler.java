package arc.mf.client.util;

/**
 * Listener for an object's modifications.
 */
public interface ModifiedHandler {
	/**
	 * Called after the object has been modified.
	 */
	void modified();
}
