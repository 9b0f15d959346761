/*
 * Declares a release callback, which ShapefileDownloadTask runs on failure or abort.
 */
package archive;

public interface Releasable
{
	public void release();
}
