/*
 * Callback disposed of when a download task completes.
 */
package archive;

public interface PendingCleanup {

	public void dispose();

}
