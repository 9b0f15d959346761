package arc.mf.client;

import arc.mf.client.file.LocalFile;
import arc.mf.client.xhr.AjaxRequest;

import java.util.List;

/**
 * A single call to a server service, tracking the transport request that carries it and the
 * server-side sequence number once one is assigned.
 */
public class ServiceRequest {

	private String _url; // target server URL
	private boolean _crossDomain;
	private ServiceContext _context; // cached context
	private ServerRoute _route; // target server route
	private String _service;
	private String _args;
	private List<LocalFile> _inputs;
	private int _nbOutputs;
	private ResponseHandler _rh;

	private long _seq;
	private boolean _aborted;
	private AjaxRequest _xr; // current request executing the service.

	public ServiceRequest(String url, boolean crossDomain, ServerRoute route, String service, String args,
			List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
		_url = url;
		_crossDomain = crossDomain;
		_context = null;
		_route = route;
		_service = service;
		_args = args;
		_inputs = inputs;
		_nbOutputs = nbOutputs;
		_rh = rh;
		// -1 means the server has not assigned a sequence number yet; status and abort test for
		// it.
		_seq = -1;
		_xr = null;
		_aborted = false;
	}

	public String url() {
		return _url;
	}

	public boolean crossDomain() {
		return _crossDomain;
	}

	public ServiceContext context() {
		return _context;
	}

	public void setContext(ServiceContext context) {
		_context = context;
	}

	public ServerRoute target() {
		return _route;
	}

	public String service() {
		return _service;
	}

	public String arguments() {
		return _args;
	}

	public List<LocalFile> inputs() {
		return _inputs;
	}

	public int nbOutputs() {
		return _nbOutputs;
	}

	public ResponseHandler responseHandler() {
		return _rh;
	}

	/**
	 * Reports the status of this request's task to the given handler. The
	 * handler receives null if the request has no sequence number yet.
	 * 
	 * @param sh
	 *            the handler to receive the status.
	 */
	public void status(ServiceStatusHandler sh) {
		if (_seq == -1) {
			sh.status(null);
		} else {
			// If we have a defined sequence number, fish out the status of the
			// task.
			RemoteServer.status(this, sh);
		}
	}

	public void abort() {
		abort(null);
	}

	/**
	 * Does nothing if already aborted or never submitted, so calling it repeatedly is harmless.
	 */
	public void abort(ServiceAbortHandler ah) {
		if (_aborted) { // Already aborted.
			return;
		}
		if (_xr == null) { // Not been submitted.
			return;
		}
		abortCurrentRequest(ah);
	}

	public boolean aborted() {
		return _aborted;
	}

	/**
	 * Completion reuses the aborted flag, so a finished request also ignores later abort and
	 * execute calls.
	 */
	protected void setComplete() {
		_aborted = true;
	}

	public void execute() {
		if (_aborted) {
			return;
		}
		RemoteServer.execute(this);
	}

	/**
	 * The local transport is always aborted; the server is only asked to abort once a sequence
	 * number shows the task started there.
	 */
	protected void abortCurrentRequest(ServiceAbortHandler ah) {
		if (_xr != null) {
			_aborted = true;
			_xr.abort();
			if (_seq != -1) { // if initiated server-side
				RemoteServer.abort(this, ah);
			}
		}
	}

	protected long sequenceId() {
		return _seq;
	}

	protected void setSequenceId(long sid) {
		_seq = sid;
	}

	/**
	 * Any request still in flight is aborted before being replaced, and the flag is then reset so
	 * the new transport can run.
	 */
	protected void setXHR(AjaxRequest xhr) {
		abortCurrentRequest(null);

		_xr = xhr;
		_aborted = false;
	}
}
