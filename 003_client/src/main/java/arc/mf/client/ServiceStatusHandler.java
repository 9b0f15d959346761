/*
 * Receives the task state that a service request reports, or null when the request has no
 * server-side sequence number yet.
 */
package arc.mf.client;

public interface ServiceStatusHandler {

	void status(ServiceTask ts);
}
