/*
 * Wraps an applet page element so GWT client code can query and drive a local agent through
 * AppletDriver. DTILiveConnect values take precedence for readiness and ports when the page has
 * them. The element is found lazily by id or given directly, and most methods return a neutral
 * value when it can't be found. Asynchronous requests get increasing integer ids and wait in a map
 * until processAsyncResponse removes them and hands parsed XML, or null, to their callback. The
 * nested Monitor polls on a repeating timer, first for applet readiness and then for an agent
 * port, and reports each stage to a DTIAppletStatusMonitor.
 */
package arc.mf.client.dti;

import arc.mf.client.dti.applet.AppletDriver;
import arc.mf.client.dti.file.DTIDirectory;
import arc.mf.client.dti.file.DTIFile;
import arc.mf.client.file.LocalFile;
import arc.mf.client.util.Fuzzy;
import arc.mf.client.xml.XmlDoc;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTIApplet {

	/**
	 * Receives the parsed reply to an asynchronous request, or null when the applet returned
	 * nothing or the XML could not be parsed.
	 */
	public static interface RequestCallback {
		public void process(XmlElement xe);
	}

	/**
	 * Handle for one pending asynchronous request; abort only drops it from the pending map, so a
	 * later reply for its id is ignored and the callback never runs.
	 */
	public class Request {

		private int _id;
		private RequestCallback _cb;

		protected Request(int id, RequestCallback cb) {
			_id = id;
			_cb = cb;
		}

		public int id() {
			return _id;
		}

		public RequestCallback callback() {
			return _cb;
		}

		public void abort() {
			DTIApplet.this.abort(this);
		}
	}

	private String _id;
	private Element _ae;
	private boolean _aborted;
	/**
	 * Passed to AppletDriver when asking for agent ports; null until setAgentDownloadPath is
	 * called.
	 */
	private String _downloadPath;
	private int _reqId;
	/**
	 * Pending asynchronous requests keyed by id; an entry exists from send until its reply, its
	 * abort or a failed send.
	 */
	private Map<Integer, Request> _requests;

	public DTIApplet(Element ae) {

		_reqId = 0;
		_requests = new HashMap<Integer, DTIApplet.Request>();

		_id = null;
		_ae = ae;
		_aborted = false;
		_downloadPath = null;
	}

	public DTIApplet(String id) {

		_reqId = 0;
		_requests = new HashMap<Integer, DTIApplet.Request>();

		_id = id;
		_ae = null;
		_aborted = false;
		_downloadPath = null;
	}

	public boolean aborted() {
		return _aborted;
	}

	/**
	 * Looks the element up by id only while it is still null, so a missing element is searched for
	 * again on every call and a found one is cached.
	 */
	protected Element applet() {
		if (_ae == null) {
			_ae = Document.get().getElementById(_id);
		}
		return _ae;
	}

	public void setWidth(int w) {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		Style s = ae.getStyle();
		s.setWidth(w, Style.Unit.PX);
	}

	public void setHeight(int h) {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		Style s = ae.getStyle();
		s.setHeight(h, Style.Unit.PX);
	}

	/**
	 * A true DTILiveConnect flag wins without touching the applet; otherwise any error from the
	 * driver counts as not ready.
	 */
	public boolean ready() {

		if (DTILiveConnect.isReady()) {
			return true;
		}

		Element ae = applet();
		if (ae == null) {
			return false;
		}
		try {
			return AppletDriver.ready(ae);
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean agentIsRunning() {

		Element ae = applet();
		if (ae == null) {
			return false;
		}

		try {
			return AppletDriver.agentIsRunning(ae);
		} catch (Throwable t) {
			// Do nothing
		}
		return false;
	}

	public boolean canCallMethods() {

		Element ae = applet();
		if (ae == null) {
			return false;
		}

		try {
			return AppletDriver.ready(ae);
		} catch (Throwable t) {
			// Do nothing
		}
		return false;
	}

	public void setAgentDownloadPath(String path) {
		_downloadPath = path;
	}

	/**
	 * A non-zero DTILiveConnect port is used first; 0 means no port yet, and Monitor treats -1
	 * from the driver as failure.
	 */
	public int agentPortNumber() {
		int lcp = DTILiveConnect.agentPort();
		if (lcp != 0) {
			return lcp;
		}
		Element ae = applet();
		if (ae == null) {
			return 0;
		}
		return AppletDriver.agentPortNumber(ae, _downloadPath);
	}

	public int agentSecurePortNumber() {
		int lcp = DTILiveConnect.agentSecurePort();
		if (lcp != 0) {
			return lcp;
		}
		Element ae = applet();
		if (ae == null) {
			return 0;
		}
		return AppletDriver.agentSecurePortNumber(ae, _downloadPath);
	}

	/**
	 * No element gives MAYBE; driver codes 0, 1 and 3 map to NO, YES and MAYBE, and any other
	 * code, such as 2, gives UNKNOWN.
	 */
	public Fuzzy haveLocalFileAccess() {
		Element ae = applet();
		if (ae == null) {
			return Fuzzy.MAYBE;
		}
		int have = AppletDriver.haveLocalFileAccess(ae);
		switch (have) {
		case 0:
			return Fuzzy.NO;
		case 1:
			return Fuzzy.YES;
		case 3:
			return Fuzzy.MAYBE;
		default:
			return Fuzzy.UNKNOWN;
		}
	}

	public boolean reconnectToAgent() {
		Element ae = applet();
		if (ae == null) {
			return false;
		}
		return AppletDriver.reconnectToAgent(ae);
	}

	public String proxyHost() {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		return AppletDriver.proxyHost(ae);
	}

	public int proxyPort() {
		Element ae = applet();
		if (ae == null) {
			return -1;
		}
		return AppletDriver.proxyPort(ae);
	}

	/**
	 * Returns null when there is no element or no reply, and lets XML parse errors propagate to
	 * the caller.
	 */
	public XmlElement sendRequestToAgent(String request) throws Throwable {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		String xml = AppletDriver.sendRequestToAgent(ae, request);
		if (xml == null) {
			return null;
		}
		return XmlDoc.parse(xml);
	}

	/**
	 * Returns null without taking an id when the element is missing; otherwise the id is taken
	 * before sending, so ids 0, 1, 2 go out in call order.
	 */
	public Request sendRequestToAgent(String request, RequestCallback rcb)
			throws Throwable {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		Request r = new Request(_reqId++, rcb);
		sendRequestToAgent(ae, request, r);
		return r;
	}

	private void sendRequestToAgent(Element ae, String request, Request r)
			throws Throwable {
		// Registered before sending so a reply that arrives during the driver call still finds its
		// request; removed again if the send throws.
		_requests.put(r.id(), r);
		try {
			AppletDriver.sendAsyncRequestToAgent(ae, request,
					String.valueOf(r.id()));
		} catch (Throwable t) {
			_requests.remove(r.id());
			throw t;
		}
	}

	private void abort(Request r) {
		_requests.remove(r.id());
	}

	/**
	 * Removing the entry before calling back means each id runs its callback at most once; a
	 * second reply, or one after abort, finds nothing. A reqId that is not a decimal integer makes
	 * parseInt throw here.
	 */
	protected void processAsyncResponse(String reqId, String xml) {

		int id = Integer.parseInt(reqId);
		Request r = _requests.remove(id);
		if (r == null) {
			return;
		}

		if (xml == null) {
			r.callback().process(null);
			return;
		}

		try {
			XmlElement re = XmlDoc.parse(xml);
			r.callback().process(re);
		} catch (Throwable t) {
			r.callback().process(null);
		}
	}

	public void useHeavyDropZone() {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.useHeavyDropZone(ae);
	}

	public void showDropZoneAt(int x, int y) {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.showDropZoneAt(ae, x, y);
	}

	public void hideDropZone() {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.hideDropZone(ae);
	}

	/**
	 * Returns null when there is no element, when visible is false (a missing attribute counts as
	 * true), or when the reply can't be parsed; returns an empty list when the driver returns
	 * null. Files come before directories.
	 */
	public List<LocalFile> droppedFiles() {

		Element ae = applet();
		if (ae == null) {
			return null;
		}
		String fs = AppletDriver.droppedFiles(ae);
		if (fs == null) {
			return new ArrayList<LocalFile>(0);
		}
		try {
			XmlElement re = XmlDoc.parse(fs);
			if (!re.booleanValue("visible", true)) {
				return null;
			}
			List<LocalFile> files = new ArrayList<LocalFile>();
			List<XmlElement> fes = re.elements("file");
			if (fes != null) {
				for (XmlElement fe : fes) {
					files.add(new DTIFile(fe));
				}
			}
			List<XmlElement> des = re.elements("directory");
			if (des != null) {
				for (XmlElement de : des) {
					files.add(new DTIDirectory(de));
				}
			}
			return files;
		} catch (Throwable t) {
			// Unparsable drop list
		}
		return null;
	}

	/**
	 * Polls in two stages, until the applet is ready and then until an agent port appears; each
	 * stage asks the status monitor whether to keep waiting.
	 */
	private static class Monitor {

		private DTIApplet _a;
		private boolean _ready;
		private int _maxTime;
		private DTIAppletStatusMonitor _monitor;
		private boolean _cancelled;

		public Monitor(DTIApplet a, int maxTime, DTIAppletStatusMonitor m) {
			_a = a;
			_ready = false;
			_maxTime = maxTime;
			_monitor = m;
			_cancelled = false;
		}

		public void start(int periodMillis) {

			final long startTime = System.currentTimeMillis();
			Timer t = new Timer() {

				@Override
				public void run() {

					// Check if we need to stop
					if (checkStatus(this)) {
						return;
					}

					// The timeout message depends on the stage reached; for example maxTime 30000
					// with the applet ready reports that the agent failed to start within 30.0
					// second(s).
					if (System.currentTimeMillis() - startTime > _maxTime) {
						cancel();
						if (_ready) {
							_monitor.agentFailedToStart(_a,
									"Failed to start agent within "
											+ (_maxTime / 1000.0)
											+ " second(s).");
						} else {
							_monitor.appletFailedToLoad(_a,
									"Failed to load applet within "
											+ (_maxTime / 1000.0)
											+ " second(s).");
						}
					}
				}
			};
			t.scheduleRepeating(periodMillis);
		}

		private void cancel(Timer t) {
			t.cancel();
			_cancelled = true;
		}

		/**
		 * Returns true only when polling should stop quietly: it is already cancelled, or an agent
		 * port was found and reported.
		 */
		private boolean checkStatus(Timer t) {

			if (_cancelled) {
				return true;
			}

			if (_a.aborted()) {
				cancel(t);
				return false;
			}

			// Applet ready ?
			if (!_ready) {
				checkIfReady(t);
				return false;
			}

			// Have we started an agent ?
			return checkIfAgentStarted(t);
		}

		private void checkIfReady(Timer t) {
			if (_a.ready()) {
				_monitor.appletIsReady(_a);
				_ready = true;
			} else {
				if (!_monitor.appletIsNotReady(_a)) {
					cancel(t);
				}
			}
		}

		private boolean checkIfAgentStarted(Timer t) {
			int port = _a.agentPortNumber();
			// -1 ends polling as a load failure, 0 keeps waiting unless agentIsNotReady returns
			// false, and any other value is reported together with the secure port.
			if (port == -1) {
				cancel(t);
				_monitor.appletFailedToLoad(_a, "Failed to start or connect.");
			} else if (port != 0) {
				cancel(t);
				_monitor.agentIsReady(_a, port, _a.agentSecurePortNumber());
				return true;
			} else {
				if (!_monitor.agentIsNotReady(_a)) {
					cancel(t);
				}
			}
			return false;
		}
	}

	/**
	 * Starts a new timer on each call; it runs until the status monitor stops it, abort is called,
	 * or maxTime milliseconds pass.
	 */
	public void monitor(int periodMillis, int maxTime, DTIAppletStatusMonitor m) {
		Monitor mm = new Monitor(this, maxTime, m);
		mm.start(periodMillis);
	}

	/**
	 * Only sets the flag; pending requests stay registered, and any Monitor notices on its next
	 * tick.
	 */
	public void abort() {
		_aborted = true;
	}

	public void setCookie(String cookie) {
		if (cookie == null || cookie.isEmpty()) {
			return;
		}
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.setHttpCookie(ae, cookie);
	}

	public void terminateAgent() {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.terminateAgent(ae);
	}
}
