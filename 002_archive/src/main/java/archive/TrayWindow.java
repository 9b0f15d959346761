/*
 * Swing frame that stands in for a tray icon. It opens minimized with the icon panel and routes
 * close requests through TrayWindowListener to confirmExit(), which can end the whole JVM.
 * Subclasses change whether to ask and what to say through the two protected hooks.
 */
package archive;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Fallback window shown when the system tray is not available.
 */
public class TrayWindow extends JFrame {

    public TrayWindow() {
	super();
	loadIcon("/arc/mf/dti/agent/icon/tray-64.png");
	// The close button does nothing by itself; only confirmExit() can end the process.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	setTitle("A-DTI");
	setState(ICONIFIED);
	addWindowListener(new TrayWindowListener(this));
	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(new TrayIconPanel(this), BorderLayout.CENTER);
	pack();
    }

    /**
     * A missing resource leaves the default frame icon.
     */
    public void loadIcon(String iconPath) {
	URL url = getClass().getResource(iconPath);
	if (url != null) {
	    ImageIcon icon = new ImageIcon(url);
	    setIconImage(icon.getImage());
	}
    }

    @Override
    public void pack() {
	super.pack();
	fitToScreen();
    }

    public void fitToScreen() {
	final Toolkit toolkit = Toolkit.getDefaultToolkit();
	Dimension screenSize = toolkit.getScreenSize();
	Dimension size = getSize();
    }

    void confirmExit(WindowEvent event) {

	if (!shouldConfirmExit()) {
	    return;
	}
	final String msg = getExitMessage();
	final String title = "Confirm exit";
	final String[] options = new String[] { "Yes", "No" };
	// No (options[1]) is preselected. Only index 0, Yes, exits; closing the dialog returns -1 and
	// keeps the window.
	int choice = JOptionPane.showOptionDialog(this, msg, title,
		JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
		options, options[1]);
	if (choice == 0) {
	    System.exit(0);
	}
    }

    protected boolean shouldConfirmExit() {
	return true;
    }

    protected String getExitMessage() {
	return "Do you wish to exit desktop integration?\n"
		+ "If you do, then any running jobs will be terminated.\n";
    }
}
