/*
 * Wraps a listener object handed over by a plugin module, so that the stand-alone module's DTI can
 * notify it through the DTIReadyListener interface. Each callback calls the matching stored
 * JavaScript function with the wrapped object, and that function runs the notification back inside
 * the plugin. PluginDTI.removeReadyListenerDTI builds a wrapper with null callbacks only to find
 * the registered one by equality.
 */
package arc.mf.client.dti.plugin;

import arc.mf.client.dti.DTIReadyListener;

import com.google.gwt.core.client.JavaScriptObject;

public class PluginDTIReadyListener implements DTIReadyListener {

	private JavaScriptObject _prl;

	private JavaScriptObject _failed;

	private JavaScriptObject _activated;
	private JavaScriptObject _deactivated;

	public PluginDTIReadyListener(JavaScriptObject prl, JavaScriptObject failed, JavaScriptObject activated,
			JavaScriptObject deactivated) {
		_prl = prl;
		_failed = failed;
		_activated = activated;
		_deactivated = deactivated;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PluginDTIReadyListener) {
			PluginDTIReadyListener ol = (PluginDTIReadyListener) o;
			// Compares the wrapped JavaScript objects by identity and ignores the callbacks, so
			// the null-callback wrapper used for removal matches the registered one.
			return _prl == ol._prl;
		} else {
			return super.equals(o);
		}
	}

	@Override
	public void failed(String reason) {
		// The wrapped listener goes back as an argument because the callback function is shared by
		// every listener.
		failed(_failed, _prl, reason);
	}

	private static native void failed(JavaScriptObject failedFn, JavaScriptObject listener, String reason) /*-{
		failedFn(listener, reason);
	}-*/;

	@Override
	public void activated() {
		activated(_activated, _prl);
	}

	private static native void activated(JavaScriptObject activatedFn, JavaScriptObject listener) /*-{
		activatedFn(listener);
	}-*/;

	@Override
	public void deactivated() {
		deactivated(_deactivated, _prl);
	}

	private static native void deactivated(JavaScriptObject deactivatedFn, JavaScriptObject listener) /*-{
		deactivatedFn(listener);
	}-*/;
}
