package arc.mf.client;

import com.google.gwt.core.client.JavaScriptObject;

public class PluginServiceRequest extends ServiceRequest {

	private JavaScriptObject _sr;

	/**
	 * Wraps a host request handle, and aborting delegates to the bridge.
	 */
	public PluginServiceRequest(JavaScriptObject sr) {
		super(null, false, null, null, null, null, 0, null);
		_sr = sr;
	}

	/**
	 * The host holds the transport, so there is none here to wait for.
	 */
	@Override
	public void abort(ServiceAbortHandler ah) {
		if (!aborted()) {
			abortCurrentRequest(ah);
		}
	}

	/**
	 * The request counts as aborted at once, as in ServiceRequest, which keeps that state in the
	 * completion flag.
	 */
	@Override
	protected void abortCurrentRequest(ServiceAbortHandler ah) {
		setComplete();
		PluginRemoteServer.abort(_sr, ah);
	}

}
