/*
 * Undo step run when a download task is aborted or fails.
 */
package archive;

public interface DeferredCleanup {

	public void cleanUp();

}
