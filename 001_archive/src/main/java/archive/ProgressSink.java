/*
 * Callback taking an int and a long current progress value.
 */
package archive;

public interface ProgressSink {

	public void report(int i, long current);
}
