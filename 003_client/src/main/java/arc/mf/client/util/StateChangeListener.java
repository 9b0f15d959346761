/*
 * Callback with no arguments, invoked when some watched state has changed.
 */
package arc.mf.client.util;

public interface StateChangeListener {

    public void notifyOfChangeInState();
}
