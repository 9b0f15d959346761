package arc.mf.client.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry of listeners to which an object can send instances of
 * type Event.
 * 
 * @param <Listener>
 * @param <Event>
 */
public abstract class ListenerRegistry<Listener, Event> {

	private List<Listener> _l;

	/**
	 * Create a new listener registry.
	 */
	public ListenerRegistry() {
		_l = new ArrayList<Listener>();
	}

	/**
	 * Add a listener.
	 */
	public void add(Listener l) {
		// Duplicates are allowed; remove drops one occurrence at a time.
		_l.add(l);
	}
	

	/**
	 * Remove a listener.
	 */
	public void remove(Listener l) {
		_l.remove(l);
	}

	/**
	 * Send an event to all listeners in the registry.
	 * 
	 * @param e Event to be sent.
	 */
	public void send(Event e) {

		/**
		 * Iterate over a copy so listeners can add or remove
		 * listeners while the event is being sent.
		 */
		List<Listener> listeners = new ArrayList<Listener>(_l);

		for (Listener l : listeners) {
			doSend(l, e);
		}
	}
	
	/**
	 * How to process an event.
	 * 
	 * @param l Listener receiving the event e.
	 * @param e Event to be processed.
	 */
	protected abstract void doSend(Listener l, Event e);
	
	/**
	 * Returns the live list, not a copy, so changes affect the registry.
	 */
	public List<Listener> listeners() {
		return _l;
	}
}
