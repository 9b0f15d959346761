/*
 * Callback told when the local agent becomes enabled or disabled.
 */
package arc.mf.client;

public interface LocalAgentReadyListener {

	void enabled();

	void disabled();

}
