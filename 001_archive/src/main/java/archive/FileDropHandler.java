/*
 * Lets a Swing component accept only lists of files and forwards them to a FileDropTarget.
 * canImport looks for the file-list flavour and calls onDragOver each time it answers yes.
 * importData checks the flavour again, reads the list and passes it to setFiles, which completes
 * the target.
 */
package archive;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler which imports files only.
 */
public class FileDropHandler extends TransferHandler {

    private FileDropTarget target;

    public FileDropHandler(FileDropTarget target) {
        this.target = target;
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {

        if (hasFileFlavor(transferFlavors)) {

            this.target.onDragOver();

            return true;

        } else {

            return false;
        }
    }

    private boolean hasFileFlavor(DataFlavor[] transferFlavors) {

        // Flavours are compared by equals, so only the standard Java file-list flavour is
        // accepted.
        for (int i = 0; i < transferFlavors.length; i++) {

            if (DataFlavor.javaFileListFlavor.equals(transferFlavors[i])) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {

        try {

            // Fetch and verify the file data ..

            if (!hasFileFlavor(t.getTransferDataFlavors())) {
                return false;
            }

            List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);

            this.target.setFiles(files);

        } catch (Throwable t2) {

            // Any failure while fetching the data, such as a flavour withdrawn by the source,
            // makes the import return false instead of throwing.
            return false;
        }

        return true;
    }
}
