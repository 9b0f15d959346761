/*
 * Runnable that calls createComponent on its drop target; FileDropTarget.showAt runs it through
 * SwingUtilities.invokeAndWait.
 */
package archive;

class ComponentCreator implements Runnable {

    final FileDropTarget target;

    ComponentCreator(FileDropTarget target) {

        this.target = target;
    }

    @Override
    public void run() {

        this.target.createComponent();
    }
}
