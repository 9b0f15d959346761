/*
 * Holds one FileDropTarget from construction and hides it on Escape; every other key is ignored.
 */
package archive;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Escape takes the drop zone away.
 */
class DropKeyListener extends KeyAdapter {

	private final FileDropTarget target;

	DropKeyListener(FileDropTarget target) {
		this.target = target;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Key codes ignore modifiers, so Escape with Shift or Ctrl also hides.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			target.hide();
		}
	}
}
