package arc.mf.client.util;

import java.util.List;
import java.util.Vector;

public class Mutable<T> {

	private T _v;
	private boolean _dirty;
	private List<StateChangeListener> _listeners;

	public Mutable() {
		_v = null;
		_dirty = false;
		_listeners = null;
	}
	
	public Mutable(T value) {
		_v = value;
		_dirty = false;
		_listeners = null;
	}
	
	/**
	 * An overload, not an override of Object.equals. It compares held values only.
	 */
	public boolean equals(Mutable<T> o) {
		return ObjectUtil.equals(value(), o.value());
	}

	/**
	 * Test if the value held by this Mutable equals the value
	 * passed to the method. Note that this is not the same as
	 * comparing Mutables for equality c.f. {@link #equals}.
	 * 
	 * @param  value This value is compared with the value
	 *         held by this Mutable.
	 * @return true If the values are equal.
	 */
	public boolean valueEquals(T value) {
		return ObjectUtil.equals(value, this.value());
	}
	
	/**
	 * Hash of the held value (0 if none).
	 */
	public int hashCode() {
		if(_v==null) {
			return 0;
		} else {
			return _v.hashCode();
		}
	}
	
	public boolean mutated() {
		return _dirty;
	}

	public T value() {
		return _v;
	}

	/**
	 * An equal value changes nothing and notifies no one. Otherwise the value is marked dirty and
	 * listeners are told.
	 */
	public boolean set(T value) {
		if (ObjectUtil.equals(_v, value))
			return false;

		_v = value;
		_dirty = true;
		notifyOfChangeInState();
		return true;
	}
	
	/**
	 * Resets only the dirty flag; the value is kept.
	 */
	public void clear() {
		_dirty = false;
	}

	/**
	 * Returns null when no value is held.
	 */
	public String toString() {
		if(_v==null) {
			return null;
		} else {
			return _v.toString();
		}
	}
	
	public void addChangeListener(StateChangeListener l) {
		if (_listeners == null)
			_listeners = new Vector<StateChangeListener>(2);
		_listeners.add(l);
	}

	public void removeChangeListener(StateChangeListener l) {
		if (_listeners == null)
			return;
		_listeners.remove(l);
	}

	private void notifyOfChangeInState() {
		if (_listeners == null)
			return;
		for (StateChangeListener l : _listeners) {
			l.notifyOfChangeInState();
		}
	}

	public boolean hasValue() {
		return _v != null;
	}
}
