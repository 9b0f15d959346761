/*
 * Callback that receives task progress values and a finish notice.
 */
package archive;

public interface TaskListener2 {

	public void onProgress(long progress);

	public void onFinish();
}
