package arc.mf.client.util;

import com.google.gwt.user.client.Timer;

public class Execute {

	/**
	 * Execute r shortly afterwards.
	 */
	public static void async(Runnable r) {
		// Runs r on a later turn of the event loop, after a 10 ms delay.
		later(10, r);
	}
	/**
	 * Execute a Runnable after delay milliseconds.
	 */
	public static com.google.gwt.user.client.Timer later(int delay, final Runnable r) {
		// The Timer is returned so the caller can cancel it before it fires.
		Timer t = new Timer() {
			public void run() {
				r.run();
			}
		};
		t.schedule(delay);
		return t;
	}

}
