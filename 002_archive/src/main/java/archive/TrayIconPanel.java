/*
 * Panel that draws the classpath tray icon at its top-left corner, with a preferred size of 64 by
 * 100.
 */
package archive;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class TrayIconPanel extends JPanel {

    private BufferedImage image;

    final TrayWindow frame;

    public TrayIconPanel(TrayWindow tw) {
	super();
	this.frame = tw;
	try {
	    // An IOException from the read is ignored, leaving image null.
	    image = ImageIO.read(getClass().getResource(
		    "/arc/mf/dti/agent/icon/tray-64.png"));
	} catch (IOException ex) {
	}
	setPreferredSize(new Dimension(64, 100));
    }

    @Override
    public void paintComponent(Graphics g) {
	g.drawImage(image, 0, 0, null);
    }
}
