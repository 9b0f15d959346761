/*
 * Declares copying one file to another and listing available items.
 */
package archive;

import java.io.File;

public interface FileTransfer {

    public void copy(File from, File to);

    public java.util.List list();

}
