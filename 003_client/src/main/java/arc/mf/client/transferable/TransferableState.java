/*
 * Holds an object's state as a plain JavaScript object with a type property and values in
 * integer-numbered slots, so the state can be passed on as a JavaScript object and turned back
 * into an object later. object() hands the state to the factory registered for its type.
 */
package arc.mf.client.transferable;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.UnsafeNativeLong;

public class TransferableState {

	private JavaScriptObject _s;

	public TransferableState(String type) {
		_s = createJSO(type);
	}

	public TransferableState(JavaScriptObject s) {
		_s = s;
	}

	public String type() {
		return type(_s);
	}

	public JavaScriptObject jso() {
		return _s;
	}

	/**
	 * Each setter writes jso[key], so one key holds one value at a time and a later set of any
	 * kind replaces it.
	 */
	public void set(int key, int value) {
		set(_s, key, new Integer(value).intValue());
	}

	public void set(int key, long value) {
		set(_s, key, new Long(value).longValue());
	}

	public void set(int key, String value) {
		set(_s, key, value);
	}

	public void set(int key, JavaScriptObject value) {
		set(_s, key, value);
	}

	/**
	 * Getters return whatever the slot holds without checking its kind; a slot never set reads as
	 * undefined.
	 */
	public int intValue(int key) {
		return getInt(_s, key);
	}

	public long longValue(int key) {
		return getLong(_s, key);
	}

	public String stringValue(int key) {
		return getString(_s, key);
	}

	public JavaScriptObject javaScriptObjectValue(int key) {
		return getJavaScriptObject(_s, key);
	}

	public Object object() {
		// Returns null when no factory has been declared for this type.
		TransferableObject to = TransferableObjectRegistry.create(type(), this);
		return to;
	}

	public static native String type(JavaScriptObject jso) /*-{
		return jso.type;
	}-*/;

	/**
	 * The long is handed to JavaScript in GWT's emulated form, so read it back only with
	 * longValue.
	 */
	@UnsafeNativeLong
	private native static void set(JavaScriptObject jso, int key, long value) /*-{
		jso[key] = value;
	}-*/;

	private native static void set(JavaScriptObject jso, int key, int value) /*-{
		jso[key] = value;
	}-*/;

	private native static void set(JavaScriptObject jso, int key,
			String value) /*-{
		jso[key] = value;
	}-*/;

	private native static void set(JavaScriptObject jso, int key,
			JavaScriptObject value) /*-{
		jso[key] = value;
	}-*/;

	@UnsafeNativeLong
	private native static long getLong(JavaScriptObject jso, int key) /*-{
		return jso[key];
	}-*/;

	private native static int getInt(JavaScriptObject jso, int key) /*-{
		return jso[key];
	}-*/;

	private native static String getString(JavaScriptObject jso, int key) /*-{
		return jso[key];
	}-*/;

	private native static JavaScriptObject getJavaScriptObject(
			JavaScriptObject jso, int key) /*-{
		return jso[key];
	}-*/;

	private native static JavaScriptObject createJSO(String type) /*-{
		var jso = new Object();
		jso.type = type;
		return jso;
	}-*/;
}
