package archive;

/**
 * The life of the applet on its page: its tasks run while it is started.
 */
public class AppletSession {

	public static void start() {
		// Tasks are dispatched only while the applet is started.
		TaskDispatcher2.start2();
	}

	public static void stop() {
		TaskDispatcher2.stop();
	}
}
