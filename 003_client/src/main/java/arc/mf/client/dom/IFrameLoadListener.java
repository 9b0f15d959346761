/*
 * Ties a GWT LoadHandler to an iframe's native onload event, so Java code runs each time the frame
 * finishes loading.
 */
package arc.mf.client.dom;

import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.event.dom.client.LoadHandler;

public class IFrameLoadListener {

	private LoadHandler _handler;

	public IFrameLoadListener(IFrameElement el, LoadHandler handler) {
		_handler = handler;
		setLoadListener(this, el);
	}

	public static IFrameLoadListener create(IFrameElement el, LoadHandler handler) {
		return new IFrameLoadListener(el, handler);
	}

	public void loaded() {
		// The handler always receives a null event, so it must not read anything from its
		// argument.
		_handler.onLoad(null);
	}

	/**
	 * Assigning e.onload replaces any load handler set earlier through that property.
	 */
	public final native void setLoadListener(IFrameLoadListener l, IFrameElement e) /*-{
		e.onload = function() {
			l.@arc.mf.client.dom.IFrameLoadListener::loaded()();
		};
	}-*/;
}
