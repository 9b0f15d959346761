/*
 * Checked exception for a service call that failed on the server. It keeps the server version, the
 * service name and the RemoteException, and takes the remote message as its own. The type, stack
 * and cause lookups are passed on to that exception. ex must not be null, because its message is
 * read in the constructor.
 */
package arc.mf.client;

import java.util.List;

public class ExServiceError extends Exception {

	private String _version;
	private String _service;
	private RemoteException _ex;

	public ExServiceError(String sversion, String service, RemoteException ex) {
		super(ex.message());
		_version = sversion;
		_service = service;
		_ex = ex;
	}

	public String serverVersion() {
		return _version;
	}

	public String service() {
		return _service;
	}

	public String type() {
		return _ex.type();
	}

	public List<String> superClasses() {
		return _ex.superClasses();
	}

	public String message() {
		return _ex.message();
	}

	public String stack() {
		return _ex.stack();
	}

	public RemoteException exception() {
		return _ex;
	}

	public boolean isA(String ex) {
		return _ex.isA(ex);
	}

	public boolean isOrCausedBy(String ex) {
		return _ex.isOrCausedBy(ex);
	}

	public RemoteException find(String ex) {
		return _ex.find(ex);
	}

}
