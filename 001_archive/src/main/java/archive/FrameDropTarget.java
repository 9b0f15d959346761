/*
 * Puts the drop panel in a small borderless frame that floats at a screen point. createComponent
 * wraps the base panel in a 20 by 20 window at 40 percent opacity where the runtime allows it.
 * showAt centres the window on the given point, and setShown toggles its visibility. onHide hides
 * and forgets the frame, so the next showAt builds a new one.
 */
package archive;

import com.sun.awt.AWTUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * Base class for implementing a files-only drop target in a stand-alone frame. 
 */
public class FrameDropTarget extends FileDropTarget {

    private JFrame frame;

    public FrameDropTarget(JApplet applet) {
        this.frame = null;
    }

    @Override
    protected Component createComponent() {

        this.frame = new JFrame();

        this.frame.setBackground(Color.WHITE);

        this.frame.setSize(20, 20);
        this.frame.setUndecorated(true);

        try {
            AWTUtilities.setWindowOpacity(this.frame, 0.4f);
        } catch (Throwable t) {
            // This might be a JRE where transparency is not supported.
        }

        this.frame.getContentPane().setLayout(new BorderLayout());

        // The base class builds the indicator panel and attaches the drop and input listeners;
        // this frame only hosts it.
        Component child = super.createComponent();

        this.frame.getContentPane().add(child, BorderLayout.CENTER);

        return this.frame;
    }

    @Override
    protected void onHide() {

        super.onHide();

        if (this.frame == null) {
            return;
        }

        this.frame.setVisible(false);
        // Clearing the field makes later setShown calls skip the window until createComponent runs
        // again.
        this.frame = null;
    }

    @Override
    public void setShown(boolean shown) {

        super.setShown(shown);

        if (this.frame != null) {
            this.frame.setVisible(shown);
        }
    }

    @Override
    public void showAt(int x, int y) {

        super.showAt(x, y);

        if (this.frame != null) {
            // The offset of 10 is half the 20-pixel size, so the frame is centred on the point;
            // super.showAt has already created the frame and made it visible through the setShown
            // override.
            this.frame.setLocation(x - 10, y - 10);
        }
    }
}
