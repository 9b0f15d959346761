/*
 * Lets a caller switch an object between enabled and disabled.
 */
package arc.mf.client.util;

public interface CanBeEnabled {
	
	public void setEnabled(boolean enabled);
}
