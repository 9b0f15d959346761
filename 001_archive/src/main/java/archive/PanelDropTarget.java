package archive;

import java.awt.Component;

import javax.swing.JApplet;
import javax.swing.JLayeredPane;

/**
 * A files-only drop target in the applet's own layered pane: a small panel shown at a point of the
 * applet.
 */
public class PanelDropTarget extends FileDropTarget {

	private final JApplet applet;
	private Component panel;

	public PanelDropTarget(JApplet applet) {
		this.applet = applet;
		this.panel = null;
	}

	@Override
	protected Component createComponent() {
		this.panel = super.createComponent();
		this.panel.setSize(20, 20);
		this.applet.getLayeredPane().add(this.panel, JLayeredPane.DRAG_LAYER);
		return this.panel;
	}

	@Override
	protected void onHide() {
		super.onHide();
		if (this.panel == null) {
			return;
		}
		this.applet.getLayeredPane().remove(this.panel);
		this.applet.repaint();
		this.panel = null;
	}

	@Override
	public void setShown(boolean shown) {
		super.setShown(shown);
		if (this.panel != null) {
			this.panel.setVisible(shown);
		}
	}

	@Override
	public void showAt(int x, int y) {
		super.showAt(x, y);
		if (this.panel != null) {
			this.panel.setLocation(x - 10, y - 10);
		}
	}
}
