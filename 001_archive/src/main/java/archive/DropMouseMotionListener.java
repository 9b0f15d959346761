package archive;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * A plain move of the pointer over the drop zone means no files are being dragged to it, so the
 * zone goes away; a drag of files reaches the zone's transfer handler instead.
 */
class DropMouseMotionListener extends MouseMotionAdapter {

	private final FileDropTarget target;

	DropMouseMotionListener(FileDropTarget target) {
		this.target = target;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Only mouseMoved is handled; mouseDragged keeps the adapter's empty default, so dragging
		// never hides the zone.
		target.hide();
	}
}
