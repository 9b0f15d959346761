/*
 * Shows a drop area for files and holds the list dropped on it. showAt builds the component on the
 * Swing event thread when the target is not shown, clears earlier files and marks it shown. A drop
 * reaches setFiles through FileDropHandler, which stores the list and hides the target through
 * complete, hide and the onHide hook. Subclasses override createComponent, onHide and setShown to
 * place the panel in a window.
 */
package archive;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base class for implementing a files-only drop target.
 */
public class FileDropTarget {

    private JPanel panel;
    private boolean shown;
    private List files = null;

    public FileDropTarget() {

        this.panel = null;

    }

    protected Component createComponent() {

        this.panel = new DropIndicatorPanel(this);

        this.panel.setBackground(Color.WHITE);
        this.shown = false;

        attachListeners(this.panel);

        return this.panel;
    }

    protected void onHide() {
    }

    public void onDragOver() {
    }

    public void setFiles(List files) {
        this.files = files;
        complete();
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {

        if (this.shown == shown) {
            return;
        }

        this.shown = shown;
    }

    public void showAt(int x, int y) {

        if (!this.shown) {

            try {
                // invokeAndWait blocks until the component exists; any failure, including a call
                // made on the event thread itself, is ignored.
                SwingUtilities.invokeAndWait(new ComponentCreator(this));
            } catch (Throwable ignore) {
            }

            // Cleared only when newly shown, so getFiles returns the last drop until the next
            // showAt on a hidden target.
            this.files = null;
        }

        setShown(true);
    }

    public void hide() {

        // onHide runs before the flag is cleared, so subclasses can still see the target as shown.
        onHide();
        setShown(false);
    }

    public void complete() {

        hide();
    }

    public List getFiles() {
        return this.files;
    }

    private void attachListeners(JComponent panel) {
        panel.setTransferHandler(new FileDropHandler(this));
        panel.addMouseListener(new DropMouseListener(this));
        this.panel.addMouseMotionListener(new DropMouseMotionListener(this));
        this.panel.addKeyListener(new DropKeyListener(this));
    }
}
