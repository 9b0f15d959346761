package archive;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards window-closing events to confirmExit(), which decides whether the process exits.
 */
class TrayWindowListener extends WindowAdapter {

    final TrayWindow frame;

    TrayWindowListener(TrayWindow tw) {
	this.frame = tw;
    }

    @Override
    public void windowClosing(WindowEvent event) {
	frame.confirmExit(event);
    }

}
