/*
 * Declares a finish callback; ShapefileDownloadTask runs these callbacks on completion.
 */
package archive;

public interface Finishable
{
	public abstract void finish();
}
