/*
 * Pairs a pass or fail result with an optional reason, which is null when not given.
 */
package arc.mf.client.util;

public class ConditionalOutcome {

	private boolean _pass;
	private String _reason;

	public ConditionalOutcome(boolean pass) {
		_pass = pass;
		_reason = null;
	}

	public ConditionalOutcome(boolean pass, String reason) {
		_pass = pass;
		_reason = reason;
	}

	public boolean pass() {
		return _pass;
	}

	public String reason() {
		return _reason;
	}
}
