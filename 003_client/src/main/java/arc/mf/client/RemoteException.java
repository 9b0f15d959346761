/*
 * Describes an exception reported by the server: its type, the names of its super classes,
 * message, state XML, stack text and an optional cause, which forms a chain. isA matches one type
 * name; isOrCausedBy and find walk that chain outward from this exception.
 */
package arc.mf.client;

import arc.mf.client.xml.XmlElement;

import java.util.List;

public class RemoteException {

	private String _type;
	private List<String> _scls;
	private String _message;
	private XmlElement _state;
	private String _stack;
	private RemoteException _cause;

	public RemoteException(String type, List<String> scls, String message, XmlElement state, String stack,
			RemoteException cause) {
		_type = type;
		_scls = scls;
		_message = message;
		_state = state;
		_stack = stack;
		_cause = cause;
	}

	public String type() {
		return _type;
	}

	public List<String> superClasses() {
		return _scls;
	}

	public String message() {
		return _message;
	}

	public XmlElement state() {
		return _state;
	}

	public String stack() {
		return _stack;
	}

	public RemoteException cause() {
		return _cause;
	}

	/**
	 * Uses exact string equality against the type, then each super class name; a null list means
	 * only the type is checked.
	 */
	public boolean isA(String ex) {
		if (_type.equals(ex)) {
			return true;
		}
		if (_scls != null) {
			for (String sc : _scls) {
				if (sc.equals(ex)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOrCausedBy(String ex) {
		if (isA(ex)) {
			return true;
		}
		if (_cause != null && _cause.isOrCausedBy(ex)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the nearest match: in a chain A caused by B caused by C, where B and C both match, B
	 * is returned.
	 */
	public RemoteException find(String ex) {
		if (isA(ex)) {
			return this;
		}
		if (_cause != null) {
			RemoteException re = _cause.find(ex);
			if (re != null) {
				return re;
			}
		}
		return null;
	}

}
