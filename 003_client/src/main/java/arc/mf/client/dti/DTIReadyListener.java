/*
 * Listener for activation, deactivation, or failure with a message.
 */
package arc.mf.client.dti;

public abstract interface DTIReadyListener {

	public abstract void failed(String msg);

	public abstract void activated();

	public abstract void deactivated();
}
