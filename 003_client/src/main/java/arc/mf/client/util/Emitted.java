/*
 * Holds one event: a type key, a target, and an optional name-to-value map that set creates on
 * first use. equals compares all three through ObjectUtil.equals, while hashCode uses only the
 * type, so equal events hash alike and a HashSet keeps one copy of each.
 */
package arc.mf.client.util;

import java.util.HashMap;
import java.util.Map;

public class Emitted<Target> {

	private Object _type;
	private Target _target;
	private Map _data;

	public Emitted(Object type, Target target) {
		_type = type;
		_target = target;
	}

	public Object type() {
		return _type;
	}

	public Target target() {
		return _target;
	}

	public Map data() {
		return _data;
	}

	public Emitted<Target> setData(Map data) {
		_data = data;
		return this;
	}

	/**
	 * The map is created lazily, so data() returns null until set or setData has been called.
	 */
	public Emitted<Target> set(Object name, Object value) {
		if (_data == null)
			_data = new HashMap<>();
		_data.put(name, value);
		return this;
	}

	public Object get(Object name) {
		if (_data == null)
			return null;
		return _data.get(name);
	}
	
	// For debug.
	public String toString() {
		return _type + "@" + hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Emitted) {
			Emitted e = (Emitted) o;
			return ObjectUtil.equals(_type, e.type()) 
					&& ObjectUtil.equals(_target, e.target()) 
					&& ObjectUtil.equals(_data, e.data());
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return _type.hashCode();
	}
}
