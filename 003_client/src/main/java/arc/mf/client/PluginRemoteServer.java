package arc.mf.client;

import arc.mf.client.file.FileHandler;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.JavaScriptXmlElement;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.UnsafeNativeLong;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote server for use by plugins. Enables plugins to execute specified 
 * services. 
 * 
 */
public class PluginRemoteServer {

	private static JavaScriptObject _prs = null;
	private static JavaScriptObject _pr = null;
	private static JavaScriptObject _pe = null;
	private static JavaScriptObject _abort = null;
	private static JavaScriptObject _sid = null;

	private static Boolean _isPE = null;

	/**
	 * Idempotent: once _prs is set, later calls return without rebuilding the bridge functions.
	 */
	protected static void initialize() {
		if (_prs != null) {
			return;
		}
		_prs = createGlobalServerExecuteFn();
		_sid = createGlobalSessionIdFn();
		// The stand-alone module's functions are the ones plugins reach through the window.
		if (Plugin.isStandaloneApplication()) {
			publish(_prs, _sid);
		}
	}

	private static native void publish(JavaScriptObject prs, JavaScriptObject sid) /*-{
		$wnd.arc = $wnd.arc || {};
		$wnd.arc.mf = $wnd.arc.mf || {};
		$wnd.arc.mf.client = $wnd.arc.mf.client || {};
		$wnd.arc.mf.client.RemoteServer = {
			execute : prs,
			sessionId : sid,
			abort : function(h, ah) {
				h.abort(h.request, ah);
			}
		};
	}-*/;

	/**
	 * Runs a service through the host window's RemoteServer. Inputs cross the bridge as path
	 * strings only, and a null list stays null. Aborting the returned request goes through the
	 * host.
	 */
	public static ServiceRequest execute(String service, String args, List<LocalFile> inputs, int nbOutputs,
			ResponseHandler rh) {
		String[] ins = null;
		if (inputs != null) {
			ins = new String[inputs.size()];
			int i = 0;
			for (LocalFile f : inputs) {
				ins[i++] = f.path();
			}
		}
		// The response and error callbacks are built once and reused for every call.
		if (_pr == null) {
			_pr = createProcessResponseFn();
			_pe = createProcessErrorFn();
		}
		JavaScriptObject sr = executeViaBridge(service, args, ins, nbOutputs, _pr, _pe, rh);
		return new PluginServiceRequest(sr);
	}

	private static native JavaScriptObject createGlobalServerExecuteFn() /*-{
		return function(service, args, inputs, nbOutputs, pr, pe, rh) {
			return @arc.mf.client.PluginRemoteServer::doExecute(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;ILcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;)(service, args, inputs, nbOutputs, pr, pe, rh);
		};
	}-*/;
	
	private static native JavaScriptObject createGlobalSessionIdFn() /*-{
		return function(){
			return @arc.mf.client.PluginRemoteServer::doSessionId()();
		};
	}-*/;

	/**
	 * Builds the callback the host invokes with a response; doc, xml, outs and rh travel through
	 * processResponse back to processResponseWithOutputs.
	 */
	private static native JavaScriptObject createProcessResponseFn() /*-{
		return function(doc, xml, outs, rh) {
			return @arc.mf.client.PluginRemoteServer::processResponse(Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;[Lcom/google/gwt/core/client/JavaScriptObject;)(function(doc, xml, outs, rh) {
				@arc.mf.client.PluginRemoteServer::processResponseWithOutputs(Larc/mf/client/ResponseHandler;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;[Lcom/google/gwt/core/client/JavaScriptObject;)(rh, doc, xml, outs);
			}, rh, doc, xml, outs);
		};
	}-*/;

	private static native void processResponse(JavaScriptObject processResponse, JavaScriptObject rh,
			JavaScriptObject doc, JavaScriptObject xml, JavaScriptObject[] outs) /*-{
		processResponse(doc, xml, outs, rh);
	}-*/;

	/**
	 * Turns each bridged {sid, id} object into an Output. Null outs gives the handler a null list,
	 * not an empty one.
	 */
	private static void processResponseWithOutputs(ResponseHandler rh, JavaScriptObject doc, JavaScriptObject xml,
			JavaScriptObject[] outs) {
		List<Output> outputs = null;
		if (outs != null) {
			outputs = new ArrayList<Output>(outs.length);
			for (int i = 0; i < outs.length; i++) {
				JavaScriptObject o = outs[i];
				String sid = outputSessionId(o);
				long oid = outputObjectId(o);
				outputs.add(new Output(sid, oid));
			}
		}
		rh.processResponse(new JavaScriptXmlElement(doc, xml), outputs);
	}

	private static native JavaScriptObject createProcessErrorFn() /*-{
		return function(msg, rh) {
			@arc.mf.client.PluginRemoteServer::processError(Larc/mf/client/ResponseHandler;Ljava/lang/String;)(rh, msg);
		};
	}-*/;

	private static void processError(ResponseHandler rh, String msg) {
		rh.processError(new Exception(msg));
	}

	private static native void processError(JavaScriptObject processError, JavaScriptObject rh, String msg) /*-{
		processError(msg, rh);
	}-*/;

	private static final native String outputSessionId(JavaScriptObject output) /*-{
		return output.sid;
	}-*/;

	@UnsafeNativeLong
	private static final native long outputObjectId(JavaScriptObject output) /*-{
		return output.id;
	}-*/;

	/**
	 * Field names must match what outputSessionId and outputObjectId read.
	 */
	@UnsafeNativeLong
	private static final native JavaScriptObject createResponseOutput(String sid, long oid) /*-{
		return {sid: sid, id: oid};
	}-*/;

	/**
	 * Calls the execute function on the host window, passing the handler along so it comes back in
	 * the callback.
	 */
	private static native JavaScriptObject executeViaBridge(String service, String args, String[] ins, int nbOutputs,
			JavaScriptObject processResponse, JavaScriptObject processError, ResponseHandler rh) /*-{
		return $wnd.arc.mf.client.RemoteServer.execute(service, args, ins, nbOutputs, processResponse, processError,
				rh);
	}-*/;

	/**
	 * Host side of executeViaBridge. It rebuilds input files from paths, runs the service, and
	 * converts outputs back to {sid, id} objects for the plugin's callback. Only
	 * JavaScriptXmlElement responses are forwarded.
	 */
	private static JavaScriptObject doExecute(String service, String args, String[] ins, int nbOutputs,
			final JavaScriptObject processResponse, final JavaScriptObject processError, final JavaScriptObject rh) {
		List<LocalFile> inputs = null;
		if (ins != null) {
			inputs = new ArrayList<LocalFile>(ins.length);
			for (int i = 0; i < ins.length; i++) {
				inputs.add(new LocalFilePath(ins[i]));
			}
		}
		ServiceRequest sr = RemoteServer.execute(service, args, inputs, nbOutputs, new ResponseHandler() {

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				if (xe instanceof JavaScriptXmlElement) {
					JavaScriptXmlElement jse = (JavaScriptXmlElement) xe;
					JavaScriptObject[] outs = null;
					if (outputs != null) {
						outs = new JavaScriptObject[outputs.size()];
						int i = 0;
						for (Output o : outputs) {
							outs[i++] = createResponseOutput(o.sid(), o.id());
						}
					}
					PluginRemoteServer.processResponse(processResponse, rh, jse.document(), jse.xml(), outs);
				}
			}

			@Override
			public void processError(Throwable e) {
				PluginRemoteServer.processError(processError, rh, e.getMessage());
			}

		});
		// One abort function is shared by all request handles.
		if (_abort == null) {
			_abort = createAbortFn();
		}
		return createRequestHandle(_abort, sr);
	}

	/**
	 * The handle pairs the shared abort function with the request it aborts.
	 */
	private static final native JavaScriptObject createRequestHandle(JavaScriptObject abortFn, ServiceRequest request) /*-{
		return { "abort": abortFn, "request":request };
	}-*/;

	private static final native JavaScriptObject createAbortFn() /*-{
		return function(sr, ah) {
			@arc.mf.client.PluginRemoteServer::abort(Larc/mf/client/ServiceRequest;Lcom/google/gwt/core/client/JavaScriptObject;)(sr, ah);
		};
	}-*/;

	/**
	 * Aborts a handle that came back from the host's execute; the host's outcome reaches ah.
	 */
	protected static void abort(JavaScriptObject sr, ServiceAbortHandler ah) {
		abortViaBridge(sr, ah == null ? null : createAbortHandlerFn(ah));
	}

	private static native void abortViaBridge(JavaScriptObject sr, JavaScriptObject ah) /*-{
		$wnd.arc.mf.client.RemoteServer.abort(sr, ah);
	}-*/;

	private static native JavaScriptObject createAbortHandlerFn(ServiceAbortHandler ah) /*-{
		return function(outcome, cause) {
			@arc.mf.client.PluginRemoteServer::aborted(Larc/mf/client/ServiceAbortHandler;Ljava/lang/String;Ljava/lang/String;)(ah, outcome, cause);
		};
	}-*/;

	private static void aborted(ServiceAbortHandler ah, String outcome, String cause) {
		ah.abort(ServiceAbortHandler.Outcome.valueOf(outcome), cause == null ? null : new Exception(cause));
	}

	/**
	 * Host side: the plugin's handler, if any, hears the outcome's name and the cause's message.
	 */
	private static void abort(ServiceRequest sr, final JavaScriptObject ah) {
		sr.abort(ah == null ? null : new ServiceAbortHandler() {
			public void abort(Outcome outcome, Throwable cause) {
				aborted(ah, outcome.name(), cause == null ? null : cause.getMessage());
			}
		});
	}

	private static native void aborted(JavaScriptObject ah, String outcome, String cause) /*-{
		ah(outcome, cause);
	}-*/;
	
	protected static native String sessionId()/*-{
		return $wnd.arc.mf.client.RemoteServer.sessionId();
	}-*/;
	
	private static String doSessionId(){
		return RemoteServer.sessionId();
	}

	/**
	 * Input file rebuilt from a bridged path. Only path() carries data, and every other attribute
	 * is a fixed placeholder.
	 */
	private static class LocalFilePath implements LocalFile {

		private String _path;

		public LocalFilePath(String path) {
			_path = path;
		}

		@Override
		public boolean isBrowserObject() {
			return false;
		}

		@Override
		public String path() {
			return _path;
		}

		@Override
		public String name() {
			return null;
		}

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		@Override
		public String description() {
			return null;
		}

		@Override
		public long length() {
			return 0;
		}

		@Override
		public long lastModified() {
			return 0;
		}

		@Override
		public boolean canWrite() {
			return false;
		}

		@Override
		public String iconURL(int size) {
			return null;
		}

		@Override
		public void files(Filter f, long start, long end, FileHandler fh) {
		}

		@Override
		public void consumed() {

		}
	}

}
