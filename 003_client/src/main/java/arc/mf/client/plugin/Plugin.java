package arc.mf.client.plugin;

import arc.mf.client.util.JsArray;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;

/**
 * Shares a window-global array of loaded plugin modules, so modules compiled separately can find
 * and launch each other.
 */
public class Plugin {

	public static class ExAlreadyRegistered extends Throwable {
		public ExAlreadyRegistered(String moduleName) {
			super("A plugin module " + moduleName + " has already been registered.");
		}
	};

	private static JavaScriptObject _launchFn = null;

	private static JavaScriptObject _pl = null;

	private static boolean _isPE = false;

	private static Plugin _mpi = null;

	private JavaScriptObject _pi;

	private Plugin(JavaScriptObject pi) {
		_pi = pi;
	}

	/**
	 * Whether the global list already exists decides which role this module takes. The first
	 * module to run creates the list and is treated as standalone; any later module sees the list
	 * and counts as a plugin environment.
	 */
	private static void initialize() {
		if (_pl == null) {
			_pl = globalPluginList();
			if (_pl == null) {
				_pl = createGlobalPluginList();
			} else {
				_isPE = true;
			}
		}
	}

	/**
	 * Returns true if the application is running in a plugin-enabled
	 * environment.
	 */
	public static boolean isPluginEnvironment() {
		initialize();
		return _isPE;
	}

	/**
	 * Returns true if the application is running on its own atop of a standard
	 * browser (i.e. not running in a plugin-enabled environment).
	 */
	public static boolean isStandaloneApplication() {
		if (isPluginEnvironment()) {
			return false;
		}
		return true;
	}

	public int id() {
		return id(_pi);
	}

	private native static int id(JavaScriptObject pi)/*-{
		return pi.id;
	}-*/;

	public String moduleName() {
		return moduleName(_pi);
	}

	private native static String moduleName(JavaScriptObject pi) /*-{
		return pi.moduleName;
	}-*/;

	public JavaScriptObject launch(JavaScriptObject ctx) {
		return launch(_pi, ctx);
	}

	private native static JavaScriptObject launch(JavaScriptObject pi,
			JavaScriptObject ctx)/*-{
		return pi.launch(ctx);
	}-*/;

	public static Plugin plugin() {
		return _mpi;
	}

	/**
	 * Builds a wrapper for each entry while scanning and returns the first entry whose module name
	 * matches, or null if none does.
	 */
	public static Plugin plugin(String moduleName) {
		initialize();
		JsArray pis = plugins();
		int length = pis.length();
		for (int i = 0; i < length; i++) {
			Plugin pi = new Plugin(pis.elementAt(i));
			if (pi.moduleName().equals(moduleName)) {
				return pi;
			}
		}
		return null;
	}

	/**
	 * Registers this module in the shared list and returns its id, or -1 when running standalone.
	 * A module name may be registered only once.
	 */
	public static int loaded(PluginEntryPoint pip) throws Throwable {
		if (!isPluginEnvironment()) {
			return -1;
		}
		String moduleName = GWT.getModuleName();
		Plugin pi = plugin(moduleName);
		if (pi != null) {
			throw new ExAlreadyRegistered(moduleName);
		}
		JsArray pis = plugins();
		// The id is the list length before the add, so ids run 0, 1, 2 as modules register.
		int id = nextModuleId();
		JavaScriptObject pjso = createPlugin(moduleName, id, pip);
		pis.add(pjso);
		_mpi = new Plugin(pjso);
		return id;
	}

	private static JsArray plugins() {
		return new JsArray(plugins(_pl));
	}

	private static int nextModuleId() {
		return nextModuleId(_pl);
	}

	private native static JavaScriptObject globalPluginList() /*-{
		return $wnd.arc_mf_client_plugin_Plugin_pl;
	}-*/;

	private native static JavaScriptObject createGlobalPluginList()/*-{
		var pl = new Array();
		$wnd.arc_mf_client_plugin_Plugin_pl = pl;

		return pl;
	}-*/;

	private native static JavaScriptObject plugins(JavaScriptObject pl) /*-{
		return pl;
	}-*/;

	private native static int nextModuleId(JavaScriptObject pl) /*-{
		return pl.length;
	}-*/;

	/**
	 * Builds the JavaScript object other modules see; its launch function calls back into this
	 * module's entry point.
	 */
	private native static JavaScriptObject createPlugin(String moduleName,
			int id, PluginEntryPoint pip) /*-{
		var o = new Object();
		o.id = id;
		o.moduleName = moduleName;
		o.launch = function(ctx) {
			return @arc.mf.client.plugin.Plugin::launch(Larc/mf/client/plugin/PluginEntryPoint;Lcom/google/gwt/core/client/JavaScriptObject;)(pip, ctx);
		};
		return o;
	}-*/;

	private static JavaScriptObject launch(PluginEntryPoint pip,
			JavaScriptObject ctx) {
		return pip.launch(ctx);
	}

}
