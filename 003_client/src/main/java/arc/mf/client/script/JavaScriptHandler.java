/*
 * Receives the outcome of JavaScript.loadAndEvaluate: success, or failure with a message.
 */
package arc.mf.client.script;

public interface JavaScriptHandler {

	public void loadedJavaScript();

	public void failedToLoadJavaScript(String message);

}
