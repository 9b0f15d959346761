/*
 * Listener with a single callback for termination.
 */
package arc.mf.client.dti;

public interface DTITerminatedListener {

	public void terminated();
}
