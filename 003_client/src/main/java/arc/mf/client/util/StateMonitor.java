package arc.mf.client.util;

/**
 * Allows for the monitoring of some state that changes over time and allows for
 * the cancellation of the monitoring on demand.
 * 
 */
public interface StateMonitor {

    /**
     * Cancel the monitoring of the state.
     */
    public void cancel();
}
