/*
 * Receives progress from DTIApplet.monitor; returning false from either not-ready method stops
 * polling, and the failure and agentIsReady calls arrive after the timer is cancelled.
 */
package arc.mf.client.dti;

public abstract interface DTIAppletStatusMonitor {

	public abstract boolean appletIsNotReady(DTIApplet a);
	
	public abstract void appletIsReady(DTIApplet a);

	public abstract void appletFailedToLoad(DTIApplet a, String msg);

	public abstract void agentIsReady(DTIApplet a, int portN, int securePortN);

	public abstract boolean agentIsNotReady(DTIApplet a);

	public abstract void agentFailedToStart(DTIApplet a, String msg);
}
