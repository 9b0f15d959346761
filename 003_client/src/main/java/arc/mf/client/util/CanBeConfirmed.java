/*
 * Lets a caller switch an object's confirm flag on or off.
 */
package arc.mf.client.util;

public interface CanBeConfirmed {

	public void setConfirm(boolean confirm);
}
