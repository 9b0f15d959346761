package arc.mf.client.util;

/**
 * Debug console. Forwards messages to a pluggable implementation, if one is set.
 */
public class DebugConsole {

	public static interface DebugConsoleImpl {
		void write(String message);
	}

	/**
	 * Messages are silently dropped while no implementation is set.
	 */
	private static DebugConsoleImpl _impl;
	
	public static void write(String message) {
		if (_impl != null)
			_impl.write(message);
	}

	public static void setImpl(DebugConsoleImpl impl) {
		_impl = impl;
	}
}
