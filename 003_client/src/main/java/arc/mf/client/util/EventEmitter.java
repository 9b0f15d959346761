package arc.mf.client.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventEmitter<Target> {

	/**
	 * Listeners per event type, called in registration order. A listener added twice is called
	 * twice.
	 */
	private Map<Object, List<EventListener<Target>>> _listeners = new HashMap<Object, List<EventListener<Target>>>();
	private boolean _suspended = false;

	private boolean _debug;

	private static boolean DEBUG_ALL;

	private int _coalesce = 0;

	private Set<Emitted> _coalescedEvents;

	/**
	 * Create an emitter.
	 */
	public EventEmitter() {
		// DEBUG_ALL is read only here, so debugAll() affects emitters created afterwards.
		_debug = DEBUG_ALL;
	}

	/**
	 * Add an event listener.
	 */
	public void on(Object eventType, EventListener<Target> l) {
		on(l, eventType);
	}

	/**
	 * Add an event listener for the given event types.
	 */
	public void on(EventListener<Target> l, Object... eventTypes) {

		synchronized (_listeners) {

			for (Object type : eventTypes) {

				List<EventListener<Target>> list = _listeners.get(type);
				if (list == null) {
					list = new ArrayList<EventListener<Target>>();
					_listeners.put(type, list);
				}
				list.add(l);
			}
		}
	}

	/**
	 * Remove an event listener.
	 */
	public void off(Object eventType, EventListener<Target> l) {
		off(l, eventType);
	}

	/**
	 * Remove an event listener from the given event types.
	 */
	public void off(EventListener<Target> l, Object... eventTypes) {
		synchronized (_listeners) {
			for (Object type : eventTypes) {
				List<EventListener<Target>> list = _listeners.get(type);
				if (list != null) {
					list.remove(l);
				}
			}
		}
	}

	/**
	 * Add an event function listener for the given event types.
	 */
	public void on(Function f, Object... eventTypes) {
		on(new FunctionWrapper(f), eventTypes);
	}

	/**
	 * Trigger an event.
	 */
	public void trigger(Object eventType, Target target) {
		// Events triggered while suspended are discarded, not queued.
		if (!_suspended) {
			trigger(createEvent(eventType, target));
		}
	}

	/**
	 * Process a pre-built event.
	 * 
	 * @param event
	 *            Any type of event object.
	 */
	public void trigger(Emitted event) {
		if (!_suspended) {

			// While coalescing, events go into a set. Equal events (same type, target and data)
			// are delivered only once.
			if (_coalesce != 0) {
				if (_debug) {
					System.out.println("coalesce(" + event + ")");
				}
				_coalescedEvents.add(event);
			} else {
				if (_debug) {
					System.out.println("trigger(" + event + ")");
				}

				List<EventListener<Target>> list = _listeners.get(event
						.type());
				if (list != null) {

					// Dispatches over a snapshot, so listeners may call on or off during delivery.
					for (EventListener<Target> l : list
							.toArray(new EventListener[list.size()])) {

						l.onEvent(event);
					}
				}
			}
		}
	}

	/**
	 * Use this method to create a new instance of the Emitted class. Override
	 * in derived classes to extend Emitted.
	 */
	public Emitted createEvent(Object eventType, Target target) {
		return new Emitted<Target>(eventType, target);
	}

	/**
	 * Suspend all event processing. E.g. if the emitter's data is not yet
	 * ready.
	 */
	public void suspendEvents() {
		_suspended = true;
	}

	/**
	 * Resume all event processing.
	 */
	public void resumeEvents() {
		_suspended = false;
	}

	/**
	 * Adapts a Function to a listener; the event itself is ignored.
	 */
	class FunctionWrapper implements EventListener<Target> {

		Function _f;

		public FunctionWrapper(Function f) {
			_f = f;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onEvent(Emitted<Target> e) {
			_f.f();
		}
	}

	public EventEmitter debug() {
		return setDebug(true);
	}

	public EventEmitter setDebug(boolean b) {
		_debug = b;
		return this;
	}

	public static void debugAll() {
		setDebugAll(true);
	}

	private static void setDebugAll(boolean b) {

		DEBUG_ALL = b;
	}

	/**
	 * Queue all events sent by this bus while evaluating function f. Once
	 * the outermost coalescing call has finished, send each distinct event
	 * exactly once.
	 */
	public void coalesce(Function f) {
		startCoalescing();
		try {
			f.f();
		} finally {
			finishCoalescing();
		}
	}

	public void startCoalescing() {

		// Nesting counter: only the outermost finishCoalescing flushes.
		_coalesce++;
		if (_coalescedEvents == null) {
			_coalescedEvents = new HashSet<Emitted>();

		}
	}

	private void finishCoalescing() {
		_coalesce--;
		if (_coalesce == 0) {
			// Copy and clear before dispatch, so the set is empty if a listener starts coalescing
			// again. Delivery order follows set iteration, not emission order.
			List<Emitted> list = new ArrayList<Emitted>(_coalescedEvents);
			_coalescedEvents.clear();
			for (Emitted e : list) {
				trigger(e);
			}
		}
	}

	/**
	 * Catch the given events from another emitter and re-emit them on this emitter.
	 */
	public EventEmitter proxy(EventEmitter e, Object... events) {
		// Re-emitted events pass through this emitter's suspend and coalesce state.
		e.on(new EventListener() {

			@Override
			public void onEvent(Emitted event) {
				trigger(event);
			}
		}, events);
		return this;
	}
}
