/*
 * Callback told of each deleted file with its size read beforehand, or of a failed one.
 */
package archive;

import java.io.File;

public interface FileDeleteListener
{
  public void onDeleted(File file, long size);
  public void onFailed(File file);
}
