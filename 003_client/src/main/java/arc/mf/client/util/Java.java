package arc.mf.client.util;

/**
 * Utility functions requiring java eval in Development Mode, e.g. to support the use of assertions.
 */
public class Java {
	
	/**
	 * Returns true in Development Mode (in GWT Shell and Hosted Mode Browser), false in Production Mode (deployed website).
	 * In Production Mode enabled() will be removed by the compiler and all the code that depends on it, e.g.
	 * <br><code>
	 * if (Java.enabled()) {
	 * 		assert(x == 0);
	 * }
	 * </code>
	 */
	public static final native boolean enabled() /*-{
		return !(typeof Object.keys === "function");
	}-*/;
}
