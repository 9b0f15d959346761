/*
 * Puts the agent in the system tray with an About, Debug Dump and Terminate menu. Each item is
 * wired to a small ActionListener class that calls back into a static method here, so the dialogs
 * and the dump live in this class. install returns quietly when the tray is unsupported or the
 * icon resource is missing. The constructor just calls install.
 */
package archive;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class TrayIconManager {

    public TrayIconManager() {
        install();
    }

    /**
     * The support check sits in a try block. A Throwable thrown by it is printed and installation
     * continues.
     */
    public static void install() {
        try {
            if (SystemTray.isSupported() == false) {
                return;
            }
        } catch (Throwable t) {
            // no class
            System.out.println("No class..");
        }

        final SystemTray tray = SystemTray.getSystemTray();

        // The icon is loaded before any menu is built, so a missing resource leaves nothing
        // installed.
        final ImageIcon icon = loadTrayIcon();
        if (icon == null) {
            return;
        }
        // The tooltip shows the running version.
        final TrayIcon trayIcon = new TrayIcon(
                icon.getImage(), 
                "Examplesoft Desktop Integration Agent [" + VersionInfo.getVersion() + "]");
        // Scales the image to whatever size the platform's tray slot has.
        trayIcon.setImageAutoSize(true);

        final PopupMenu popup = new PopupMenu();

        // -- about..
        MenuItem item = new MenuItem("About..");
        item.addActionListener(new AboutAction());
        popup.add(item);

        // -- separator
        popup.addSeparator();

        // -- debug statistics
        item = new MenuItem("Debug Dump");
        item.addActionListener(new DebugDumpAction());
        popup.add(item);

        // -- separator
        popup.addSeparator();

        // -- terminate
        item = new MenuItem("Terminate");
        item.addActionListener(new TerminateAction());
        popup.add(item);

        trayIcon.setPopupMenu(popup);

        // A tray that refuses the icon is reported on the error stream and not thrown to the
        // caller.
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.err.println("TrayIcon could not be added.");
        }
    }

    /**
     * Picks the gray variant when os.name starts with "Mac "; for example "Mac OS X" gets the gray
     * icon, and every other system gets the colored one.
     */
    private static ImageIcon loadTrayIcon() {
        final String oss = System.getProperty("os.name");
        String uri = "/arc/mf/dti/agent/icon/tray-64.png";    
        if (oss.startsWith("Mac ")) {
            uri = "/arc/mf/dti/agent/icon/tray-gray-64.png";
        } 
        URL imageURL = TrayIconManager.class.getResource(uri);
        if (imageURL == null) {
            System.out.println("Could not find tray icon: " + uri);
            return null;
        }
        return new ImageIcon(imageURL);
    }
    
    /**
     * Returns null when the resource is absent; JOptionPane then shows its standard icon for the
     * message type.
     */
    private static ImageIcon loadDefaultIcon() {
        URL imageURL = 
            TrayIconManager.class.getResource(
                    "/arc/mf/dti/agent/icon/tray-64.png");      
        if (imageURL == null) {
            return null;
        }
        return new ImageIcon(imageURL);
    }
    
    /**
     * Like loadDefaultIcon, a missing resource gives null and the dialog falls back to the
     * standard warning icon.
     */
    private static ImageIcon loadWarningIcon() {
        URL imageURL = 
            TrayIconManager.class.getResource(
                    "/arc/mf/dti/agent/icon/Warning.png");      
        if (imageURL == null) {
            return null;
        }
        return new ImageIcon(imageURL);
    }

    /**
     * The message starts with <html>, so Swing renders it as HTML with the version and build time
     * in a table. The dialog is modal, has no parent window and offers a single Dismiss button.
     */
    static void showAbout() {
        String message = 
            "<html>" +
            "<div>The Examplesoft Desktop Integration Agent provides access to the local<br/>" +
            "file system for web-based applications.</div>";
        
        message += "<div style=\"margin-top: 10px\"><table>";
        message += "<tr><td>Version:<td><td>" + VersionInfo.getVersion() + "</td></tr>";
        message += "<tr><td>Build Time:<td><td>" + VersionInfo.getBuildDate() + "</td></tr>";
        
        message += "</table></div>";
        
        message += "<div style=\"margin-top: 10px\">&copy;Examplesoft 2002-2013</div>";
        
        message += "</html>";
        
        String title = "About..";
        Object[] options = { "Dismiss" };

        JOptionPane.showOptionDialog(null, message, title,
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                loadDefaultIcon(), options, options[0]);
    }

    /**
     * No (options[1]) is the initial choice. Only Yes returns 0; No returns 1 and closing the
     * dialog returns -1, and both leave the agent running.
     */
    static void confirmTerminate() {
        String message = 
            "Please confirm you wish to terminate the Examplesoft Desktop\n"+
            "Integration Agent.\n\n";
        
        message += 
            "If terminated, then local system access will be disabled for any active\n" +
            "browser sessions.\n\n";
        
        message += 
            "However, the Desktop Integration Agent will automatically be restarted if\n";
        
        message += 
            "you refresh any web-page using the integration agent.";

        String title = "Confirm Agent Termination";
        Object[] options = { "Yes", "No" };

        int ret = JOptionPane.showOptionDialog(null, message, title,
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                loadWarningIcon(), options, options[1]);

        if (ret == 0) {
            // Yes
            System.exit(0);
        }
    }

    /**
     * Prints a dated block to standard output: maximum, allocated and free memory, then a thread
     * dump.
     */
    static void dumpDebugInfo() {
        System.out.println("================== BEGIN DEBUG DUMP ====================");
        System.out.println(new Date());
        System.out.println();

        final Runtime runtime = Runtime.getRuntime();

        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        // Uses the default locale's number format with at most two decimals.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);

        System.out.println("Memory:");
        // Bytes are divided by 1048576; for example a maxMemory of 536870912 prints as 512 MB.
        System.out.println("   Max:   " + formatter.format(((double) maxMemory) / (1024 * 1024)) + " MB");
        System.out.println("   Total: " + formatter.format(((double) allocatedMemory) / (1024 * 1024)) + " MB");
        System.out.println("   Free:  " + formatter.format(((double) freeMemory) / (1024 * 1024)) + " MB");
        System.out.println();
        System.out.println();
        ThreadDump.printThreadDump();
        System.out.println("================== END DEBUG DUMP ====================");
    }
}
