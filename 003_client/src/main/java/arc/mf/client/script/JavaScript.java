/*
 * Fetches a script with an asynchronous GET and runs it in the host window's global scope,
 * reporting success or failure to an optional handler; also wraps the browser console for logging.
 */
package arc.mf.client.script;

import arc.mf.client.util.StringUtil;
import arc.mf.client.xhr.XMLHttpRequest;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;

public class JavaScript {

	/**
	 * loads the given JavaScript by using the specified url.
	 * 
	 * @param url
	 */
	public static void loadAndEvaluate(String url) {
		loadAndEvaluate(url, null);
	}

	public static void loadAndEvaluate(String url, final JavaScriptHandler jsh) {
		XMLHttpRequest xhr = XMLHttpRequest.create();
		xhr.open("GET", url);
		xhr.setOnReadyStateChange(new ReadyStateChangeHandler() {
			@Override
			public void onReadyStateChange(
					com.google.gwt.xhr.client.XMLHttpRequest gxhr) {
				XMLHttpRequest xhr = (XMLHttpRequest) gxhr;
				// 4: request done
				if (xhr.getReadyState() == 4) {
					// Status 500 gets its own message, 200 and 0 both count as success, and any
					// other status, such as 404, is reported with its code.
					if (xhr.getStatus() == 500) {
						if (jsh != null) {
							jsh.failedToLoadJavaScript("Internal Service Error: "
									+ xhr.getStatusText());
						}
					} else if (xhr.getStatus() == 200 || xhr.getStatus() == 0) {

						String script = xhr.getResponseText();
						// An error thrown by the script during eval is caught and reported, so
						// loadedJavaScript runs only when evaluation completes.
						try {
							evaluate(script);
							if (jsh != null) {
								jsh.loadedJavaScript();
							}
						} catch (Throwable t) {
							if (jsh != null) {
								jsh.failedToLoadJavaScript(t.getMessage());
							}
						}
					} else {
						if (jsh != null) {
							jsh.failedToLoadJavaScript("Communication error: (code="
									+ xhr.getStatus()
									+ ") "
									+ xhr.getStatusText());
						}
					}
					// Detaches the callback once the request has finished.
					xhr.clearOnReadyStateChange();
				}
			}
		});
		xhr.send(null);
	}

	public native static void evaluate(String script) /*-{
		$wnd.eval(script);
	}-*/;

	/**
	 * Writes to the browser console, if there is one.
	 */
	public static class Console {

		public static Console INSTANCE = new Console();

		public void log(String... message) {
			log(StringUtil.join(message, " "));
		}

		/**
		 * Does nothing when the browser has no console object.
		 */
		public native void log(Object value) /*-{
			if ($wnd.console) {
				$wnd.console.log(value);
			}
		}-*/;

		public native void log(boolean value) /*-{
			if ($wnd.console) {
				$wnd.console.log(value);
			}
		}-*/;
		
		public void log(Widget... widget) {
			Element[] e = new Element[widget.length];
			for(int i=0;i<widget.length;i++) {
				e[i] = widget[i].getElement();
			}
			// An Element array matches only the Object overload, so it is logged as one value.
			log(e);
		}
		

	}
	public static final Console console = Console.INSTANCE;
	

}
