package arc.mf.client.dti.plugin;

import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIReadyListener;
import arc.mf.client.plugin.Plugin;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Bridges DTI between a host page and plugins: the host builds JavaScript function objects that
 * call back into its own Java code, and plugins call through those objects instead of linking to
 * DTI directly.
 */
public class PluginDTI {

	private static boolean _init = false;

	private static JavaScriptObject _enabled;
	private static JavaScriptObject _serviceURL;
	private static JavaScriptObject _addReadyListener;
	private static JavaScriptObject _removeReadyListener;

	private static JavaScriptObject _activated;
	private static JavaScriptObject _deactivated;
	private static JavaScriptObject _failed;

	/**
	 * Runs once; later calls return at once. The failed/activated/deactivated callbacks exist only
	 * in a plugin environment and stay null otherwise.
	 */
	public static void initialize() {
		if (_init) {
			return;
		}
		// Set before the functions are built, so a reentrant call during setup does not build them
		// twice.
		_init = true;
		if (Plugin.isStandaloneApplication()) {
			_enabled = createGlobalEnabledFn();
			_serviceURL = createGlobalServiceURLFn();
			_addReadyListener = createGlobalAddReadyListenerFn();
			_removeReadyListener = createGlobalRemoveReadyListenerFn();
			publish(_enabled, _serviceURL, _addReadyListener, _removeReadyListener);
		} else {
			// A plugin reaches the DTI of the stand-alone module through the functions it published.
			_enabled = hostFn("enabled");
			_serviceURL = hostFn("serviceURL");
			_addReadyListener = hostFn("addReadyListener");
			_removeReadyListener = hostFn("removeReadyListener");

			_failed = createPluginFailedFn();

			_activated = createPluginActivatedFn();
			_deactivated = createPluginDeactivatedFn();

			// Task types are declared only in a plugin environment.
			DTI.declareTasks();
		}
	}

	private static native void publish(JavaScriptObject enabled, JavaScriptObject serviceURL, JavaScriptObject add,
			JavaScriptObject remove) /*-{
		$wnd.arc = $wnd.arc || {};
		$wnd.arc.mf = $wnd.arc.mf || {};
		$wnd.arc.mf.client = $wnd.arc.mf.client || {};
		$wnd.arc.mf.client.dti = {
			DTI : {
				enabled : enabled,
				serviceURL : serviceURL,
				addReadyListener : add,
				removeReadyListener : remove
			}
		};
	}-*/;

	private static native JavaScriptObject hostFn(String name) /*-{
		return $wnd.arc.mf.client.dti.DTI[name];
	}-*/;

	/**
	 * Returns the value from the function object built by initialize(), so initialize() must run
	 * first.
	 */
	public static boolean enabled() {
		return enabled(_enabled);
	}

	private static native boolean enabled(JavaScriptObject enabledFn) /*-{
		return enabledFn();
	}-*/;

	public static String serviceURL() {
		return serviceURL(_serviceURL);
	}

	private static native String serviceURL(JavaScriptObject serviceURLFn) /*-{
		return serviceURLFn();
	}-*/;

	/**
	 * Register the specified ready listener, to be notified when DTI is activated and deactivated.
	 */
	public static void addReadyListener(DTIReadyListener l) {
		// The listener's own callback functions are passed along, so the far side of the bridge
		// can call back into this side's Java listener.
		addReadyListener(_addReadyListener, l, _failed, _activated, _deactivated);
	}

	public static native void addReadyListener(JavaScriptObject addFn, DTIReadyListener listener, JavaScriptObject failedFn,
			JavaScriptObject activatedFn, JavaScriptObject deactivatedFn) /*-{
		addFn(listener, failedFn, activatedFn, deactivatedFn);
	}-*/;

	/**
	 * Reached through the function from createGlobalAddReadyListenerFn. Wraps the caller's
	 * listener and its callbacks so DTI can treat them as a normal DTIReadyListener.
	 */
	private static void addReadyListenerDTI(JavaScriptObject rl, JavaScriptObject failed, JavaScriptObject activated,
			JavaScriptObject deactivated) {
		DTI.addReadyListener(new PluginDTIReadyListener(rl, failed, activated, deactivated));
	}

	public static void removeReadyListener(DTIReadyListener l) {
		removeReadyListener(_removeReadyListener, l);
	}

	public static native void removeReadyListener(JavaScriptObject removeFn, DTIReadyListener listener) /*-{
		removeFn(listener);
	}-*/;

	/**
	 * Callbacks can be null here: PluginDTIReadyListener.equals compares only the wrapped
	 * listener, so this new wrapper matches the one added before.
	 */
	private static void removeReadyListenerDTI(JavaScriptObject rl) {
		DTI.removeReadyListener(new PluginDTIReadyListener(rl, null, null, null));
	}

	// notify the listener of 'failed'
	private static void failed(DTIReadyListener rl, String reason) {
		rl.failed(reason);
	}

	// notify the listener of 'activated'
	private static void activated(DTIReadyListener rl) {
		rl.activated();
	}

	// notify the listener of 'deactivated'
	private static void deactivated(DTIReadyListener rl) {
		rl.deactivated();
	}

	/**
	 * Captures DTI.enabled() of this module in a plain JavaScript function that another module can
	 * call.
	 */
	private static native JavaScriptObject createGlobalEnabledFn() /*-{
		return function() {
			return @arc.mf.client.dti.DTI::enabled()();
		};
	}-*/;

	private static native JavaScriptObject createGlobalServiceURLFn() /*-{
		return function() {
			return @arc.mf.client.dti.DTI::serviceURL()();
		};
	}-*/;

	private static native JavaScriptObject createGlobalAddReadyListenerFn() /*-{
		return function(rl, failed, activated, deactivated) {
			return @arc.mf.client.dti.plugin.PluginDTI::addReadyListenerDTI(Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)(rl,
					failed, activated, deactivated);
		};
	}-*/;

	private static native JavaScriptObject createGlobalRemoveReadyListenerFn() /*-{
		return function(rl) {
			return @arc.mf.client.dti.plugin.PluginDTI::removeReadyListenerDTI(Lcom/google/gwt/core/client/JavaScriptObject;)(rl);
		};
	}-*/;

	/**
	 * The returned functions take the listener as their first argument, matching how
	 * PluginDTIReadyListener calls them.
	 */
	private static native JavaScriptObject createPluginFailedFn() /*-{
		return function(rl, msg) {
			return @arc.mf.client.dti.plugin.PluginDTI::failed(Larc/mf/client/dti/DTIReadyListener;Ljava/lang/String;)(rl,
					msg);
		};
	}-*/;

	private static native JavaScriptObject createPluginActivatedFn() /*-{
		return function(rl) {
			return @arc.mf.client.dti.plugin.PluginDTI::activated(Larc/mf/client/dti/DTIReadyListener;)(rl);
		};
	}-*/;

	private static native JavaScriptObject createPluginDeactivatedFn() /*-{
		return function(rl) {
			return @arc.mf.client.dti.plugin.PluginDTI::deactivated(Larc/mf/client/dti/DTIReadyListener;)(rl);
		};
	}-*/;
}
