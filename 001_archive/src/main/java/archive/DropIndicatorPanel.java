/*
 * Paints a target symbol for the drop area: a filled dot at the panel's centre, circled by two
 * rings.
 */
package archive;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class DropIndicatorPanel extends JPanel {

    final FileDropTarget target;

    DropIndicatorPanel(FileDropTarget target) {

        this.target = target;
    }

    @Override
    public void paint(Graphics g) {

        final int width = getWidth();
        final int height = getHeight();
        final int mx = width / 2;
        final int my = height / 2;
        // With m = 3 the dot is 7 pixels across (ox 6 plus 1), and each ring adds 6, giving
        // diameters 12 and 18, all centred on (mx, my).
        int m = 3;
        int ox = m * 2;
        int oy = m * 2;

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(80, 80, 80));

        // Draw the origin
        g2.fillOval(mx - (ox / 2), my - (oy / 2), ox + 1, oy + 1);

        // Draw the rings
        g2.setStroke(new BasicStroke(2.0f));
        for (int i = 0; i < 2; i++) {
            ox += m * 2;
            oy += m * 2;
            g2.drawOval(mx - (ox / 2), my - (oy / 2), ox, oy);
        }
    }
}
