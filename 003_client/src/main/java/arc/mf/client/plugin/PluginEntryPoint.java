/*
 * Callback a plugin module supplies; launch takes a context and returns an object.
 */
package arc.mf.client.plugin;

import com.google.gwt.core.client.JavaScriptObject;

public interface PluginEntryPoint {

	public JavaScriptObject launch(JavaScriptObject ctx);

}
