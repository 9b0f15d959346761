/*
 * Receives a precondition's outcome: pass, or fail with a reason.
 */
package arc.mf.client.util;

public interface PreconditionListener {

	void pass();

	void fail(String reason);
}
