package arc.mf.client.util;

/**
 * A function with no arguments and no return value.
 */
public interface Function {
	/**
	 * Callback with no arguments, e.g. the body passed to EventEmitter.coalesce.
	 */
	void f();
}
