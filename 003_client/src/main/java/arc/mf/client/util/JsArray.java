/*
 * Wraps a native JavaScript array; the instance methods hand the held object to static native
 * helpers that read length, index, push and splice it.
 */
package arc.mf.client.util;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * An array of JavaScript objects.
 */
public class JsArray {

	private JavaScriptObject _a;
	
	public JsArray() {
		_a = create();
	}
	
	public JsArray(JavaScriptObject a) {
		_a = a;
	}
	
	public JavaScriptObject jso() {
		return _a;
	}

	public int length() {
		return length(_a);
	}
	
	public JavaScriptObject elementAt(int i) {
		return elementAt(_a,i);
	}
	
	public void removeAt(int i) {
		removeAt(_a, i);
	}
	
	public void add(JavaScriptObject e) {
		add(_a, e);
	}
	
	/**
	 * Matches with equals from the start and removes only the first match, reporting whether one
	 * was found.
	 */
	public boolean remove(JavaScriptObject e) {
		int length = length();
		for (int i = 0; i < length; i++) {
			JavaScriptObject ae = elementAt(i);
			if (e.equals(ae)) {
				removeAt(i);
				return true;
			}
		}
		return false;
	}
	
	private static native JavaScriptObject create() /*-{
		return [];
	}-*/;
	
	public static native int length(JavaScriptObject a) /*-{
		return a.length;
	}-*/;
	
	public static native JavaScriptObject elementAt(JavaScriptObject a, int i) /*-{
		return a[i];
	}-*/;
	
	/**
	 * splice shifts the later elements down by one, shortening the array.
	 */
	private static native void removeAt(JavaScriptObject a, int i) /*-{
		a.splice(i,1);
	}-*/;
	
	private static native void add(JavaScriptObject a, JavaScriptObject e) /*-{
		a.push(e);
	}-*/;
}
