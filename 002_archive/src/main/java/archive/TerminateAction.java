/*
 * Asks through TrayIconManager for confirmation to terminate when the tray menu's Terminate item
 * is clicked.
 */
package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TerminateAction implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
        TrayIconManager.confirmTerminate();
    }
}
