/*
 * Callback told, for each file a delete touches, whether removal succeeded or failed.
 */
package archive;

import java.io.File;

public interface DeleteListener {
    void onDeleted(File f, long byteLength);
    void onDeleteFailed(File f);
}
