package archive;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The pointer leaving the drop zone without a drag takes it away.
 */
class DropMouseListener extends MouseAdapter {

	private final FileDropTarget target;

	DropMouseListener(FileDropTarget target) {
		this.target = target;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Hides on every exit; the event's position and buttons are not checked.
		target.hide();
	}
}
