/*
 * Manages desktop integration for the page. It injects a Java applet into a small absolutely
 * positioned container and monitors it until a local agent starts, then caches the agent's plain
 * and secure ports, sends it the server address, and notifies ready listeners. Service requests
 * built from those ports reach the agent on localhost, and a null response triggers a reconnect
 * attempt or notification of terminated listeners. All state is static. In a plugin environment
 * most queries and listener registration are delegated to PluginDTI. install must run inside a
 * logged-in session, and the service URLs stay null until the agent has reported ready.
 */
package arc.mf.client.dti;

import arc.mf.client.AppletServiceRequest;
import arc.mf.client.LocalAgent;
import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.dti.file.FileTasks;
import arc.mf.client.dti.plugin.PluginDTI;
import arc.mf.client.file.LocalFile;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.util.Java;
import arc.mf.client.util.ListUtil;
import arc.mf.client.util.UserAgent;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;

import java.util.ArrayList;
import java.util.List;

public class DTI {

	/**
	 * 3 * 60000 = 180000, passed to the applet monitor together with 1000.
	 */
	public static int MAX_TIME_TO_MONITOR = 3 * 60000;

	/*
	 * -- the size of the drop target.
	 */
	public static final int DROP_ZONE_SIZE = 21;
	/**
	 * Integer division gives 10, so a 21 pixel target is centred with 10 pixels on each side of
	 * the point.
	 */
	public static final int DROP_ZONE_HALF_SIZE = DROP_ZONE_SIZE / 2;

	/**
	 * Coordinates that place the container off screen; _cx equal to HIDDEN_X also marks the target
	 * as hidden.
	 */
	public static final int HIDDEN_X = -100;
	public static final int HIDDEN_Y = -100;

	/**
	 * Set only once the agent reports ready, and cleared by deinstall or a failure to send the
	 * server address; enabled() needs both this and _enabled.
	 */
	private static boolean _activated = false;
	private static boolean _enabled = true;

	// ---------------------------------------------
	// -- Variables associated with the applet ...
	// ---------------------------------------------
	private static Element _container = null;
	private static Style _containerStyle = null;
	/**
	 * True only when this class created the container, which lets deinstall tell whether it owns
	 * the applet and may remove it.
	 */
	private static boolean _createdContainer = false;

	/**
	 * Last position of the in-page drop target, used to skip style writes when the position has
	 * not changed.
	 */
	private static int _cx = HIDDEN_X;
	private static int _cy = HIDDEN_Y;

	private static DTIApplet _applet = null;
	private static boolean _appletIsReady = false;
	/**
	 * Once set by checkIfAgentHasTerminated, it stays true until a reconnect or a new injection
	 * clears it.
	 */
	private static boolean _agentHasTerminated = false;

	/**
	 * Local agent ports, -1 until agentIsReady or a reconnect supplies them; while _port is -1 no
	 * URL can be built.
	 */
	private static int _port = -1;
	private static int _sport = -1;
	private static boolean _useHTTPOnly = false;

	private static List<DTIReadyListener> _listeners = new ArrayList<DTIReadyListener>();
	private static List<DTITerminatedListener> _tls = null;

	private static LocalFileSystem _fileSystem = null;

	private static boolean _declaredTasks = false;
	/**
	 * Remembered so that an applet which becomes ready later still receives the heavy drop zone
	 * setting.
	 */
	private static boolean _heavyDropZone = false;

	private static String _cookie = null;

	public static void initialize() {
		PluginDTI.initialize();
	}

	/**
	 * Check to see if the applet is available (and running);
	 * 
	 * @return true or false.
	 */
	public static boolean enabled() {
		// A freshly added listener or an agent-ready event does not make this true while disable()
		// is in effect.
		initialize();
		if (Plugin.isPluginEnvironment()) {
			return PluginDTI.enabled();
		}
		if (!_activated) {
			return false;
		}
		return _enabled;
	}

	private static String baseURL(boolean useHTTPOnly) {
		initialize();
		if (Plugin.isPluginEnvironment()) {
			return PluginDTI.serviceURL();
		}
		if (_port == -1) {
			return null;
		}
		if (useHTTPOnly) {
			return "http://localhost:" + _port;
		}
		String bu = GWT.getHostPageBaseURL();
		int idx = bu.indexOf(':');
		String proto;
		int port;
		// If the base URL has no colon, or no secure port was reported, the code falls back to
		// plain HTTP on _port.
		if (idx == -1 || _sport == -1) {
			proto = "http";
			port = _port;
		} else {
			proto = bu.substring(0, idx);
			if (proto.equalsIgnoreCase("http"))
				port = _port;
			else
				port = _sport;
		}
		String url = proto + "://localhost:" + port;
		return url;
	}

	public static boolean useHTTPOnly() {
		return _useHTTPOnly;
	}

	public static void setUseHTTPOnly(boolean only) {
		_useHTTPOnly = only;
	}

	/**
	 * Always built over the page's own scheme, ignoring _useHTTPOnly; the referrer is appended
	 * exactly as GWT reports it.
	 */
	public static String securityURL(boolean withReferrer) {
		String url = baseURL(false);
		if (url == null) {
			return null;
		}
		String surl = url + "/__security__";
		if (withReferrer) {
			surl += "?referrer=" + GWT.getHostPageBaseURL();
		}
		return surl;
	}

	public static String serviceURL() {
		return serviceURL(_useHTTPOnly);
	}

	/**
	 * Returns null until the agent's ports are known, so callers must handle a missing URL.
	 */
	public static String serviceURL(boolean useHTTPOnly) {
		String url = baseURL(useHTTPOnly);
		if (url == null) {
			return null;
		}
		return url + "/__svc__";
	}

	/**
	 * Adds a listener that will be notified when the DTI is ready. If the DTI
	 * is already ready, then the listener will be notified immediately.
	 * 
	 * @param l
	 */
	public static void addReadyListener(DTIReadyListener l) {
		initialize();
		if (Plugin.isPluginEnvironment()) {
			PluginDTI.addReadyListener(l);
			return;
		}
		// The listener stays registered even when notified at once, so it is called again on later
		// activations or failures.
		_listeners.add(l);
		if (enabled()) {
			l.activated();
		}
	}

	/**
	 * Remove a DTI ready listener.
	 * 
	 * @param l
	 */
	public static void removeReadyListener(DTIReadyListener l) {
		initialize();
		if (Plugin.isPluginEnvironment()) {
			PluginDTI.removeReadyListener(l);
			return;
		}
		_listeners.remove(l);
	}

	/**
	 * Add a listener for agent termination. The listener will be called when
	 * the agent terminates. The listeners are retained so you need to remove
	 * them ifyou are a long lived client.
	 * 
	 * @param l
	 */
	public static void addTerminatedListener(DTITerminatedListener l) {
		// The list is created on first use, which is why removal checks for null or empty first.
		if (_tls == null) {
			_tls = new ArrayList<DTITerminatedListener>();
		}
		_tls.add(l);
	}

	/**
	 * Remove an agent termination listener.
	 * 
	 * @param l
	 */
	public static void removeTerminatedListener(DTITerminatedListener l) {
		if (ListUtil.isEmpty(_tls)) {
			return;
		}
		_tls.remove(l);
	}

	public static void install(DTIAppletStatusMonitor arh) {
		install(null, arh);
	}

	public static void install(String cookie, DTIAppletStatusMonitor arh) {
		// A missing Java runtime is reported through the monitor rather than thrown, and happens
		// before the cookie or the session is checked.
		if (!Java.enabled()) {
			arh.appletFailedToLoad(null, "Java is not available");
			return;
		}
		_cookie = cookie;
		// -- check to see if the session is valid ... if it is not then fail
		if (!RemoteServer.haveSession()) {
			throw new AssertionError("The DTI can only be installed within a valid session - that is, user has logged in.");
		}
		// If an earlier agent was marked terminated, the old applet is first asked to stop it
		// before a new applet is injected.
		if (_agentHasTerminated) {
			terminateAgent();
		}
		declareTasks();
		installApplet(arh);
	}

	private static boolean installApplet(DTIAppletStatusMonitor arh) {
		// Any earlier applet that this class created is torn down first, so repeated installs do
		// not stack applets.
		deinstall();
		injectApplet(arh);
		return true;
	}

	private static Element findOrInjectAppletContainer(Document doc) {
		// A container already present in the page is reused and left in place by deinstall.
		Element ce = doc.getElementById("__dti_container__");
		if (ce != null) {
			_createdContainer = false;
			return ce;
		}
		// The new container starts off screen at (-100, -100) with the maximum z-index, so the
		// drop zone can later be moved over any content.
		ce = doc.createDivElement();
		Style s = ce.getStyle();
		s.setPosition(Position.ABSOLUTE);
		s.setTop(HIDDEN_Y, Unit.PX);
		s.setLeft(HIDDEN_X, Unit.PX);
		s.setWidth(DROP_ZONE_SIZE, Unit.PX);
		s.setHeight(DROP_ZONE_SIZE, Unit.PX);
		s.setZIndex(Integer.MAX_VALUE);
		doc.getBody().appendChild(ce);
		_createdContainer = true;
		return ce;
	}

	private static Element findOrInjectApplet(Document doc, Element ce, String agentPath, String appletPath) {
		// An existing applet element is reused as it is, so the attributes below apply only to a
		// newly created one.
		Element ae = doc.getElementById("__dti_applet__");
		if (ae != null) {
			return ae;
		}
		ae = doc.createElement("applet");
		ae.setAttribute("name", "Desktop Integration");
		ae.setAttribute("code", "arc.mf.dti.applet.DTIApplet.class");
		ae.setAttribute("archive", appletPath);
		ae.setAttribute("width", String.valueOf(DROP_ZONE_SIZE) + "px");
		ae.setAttribute("height", String.valueOf(DROP_ZONE_SIZE) + "px");
		ae.setAttribute("MAYSCRIPT", "true");
		// The codebase_lookup parameter is set to false and added as a child of the applet
		// element.
		Element pe = doc.createElement("param");
		pe.setAttribute("name", "codebase_lookup");
		pe.setAttribute("value", "false");
		ae.appendChild(pe);
		ce.appendChild(ae);
		return ae;
	}

	private static void injectApplet(final DTIAppletStatusMonitor arh) {
		Document doc = Document.get();
		_container = findOrInjectAppletContainer(doc);
		_containerStyle = _container.getStyle();
		UserAgent ua = UserAgent.agent();
		switch (ua.browser()) {
		case IE:
			// IE takes the opacity as a filter property; other browsers use standard opacity, both
			// at 40 percent.
			_containerStyle.setProperty("filter", "alpha(opacity=40)");
			break;
		default:
			_containerStyle.setOpacity(0.4);
			break;
		}
		String appletPath = GWT.getModuleBaseURL() + "dti/dti.jar";
		String agentPath = GWT.getModuleBaseURL() + "dti/dtiagent.jar";
		DTILiveConnect.setAgentDownloadPath(agentPath, _cookie);

		Element ae = findOrInjectApplet(doc, _container, agentPath, appletPath);
		_applet = new DTIApplet(ae);
		_applet.setAgentDownloadPath(agentPath);
		_agentHasTerminated = false;
		DTILiveConnect.setApplet(_applet);
		// Wraps the caller's monitor so that module state such as the ready flag, ports, cookie
		// and listeners is updated before or after each event is passed on.
		_applet.monitor(1000, MAX_TIME_TO_MONITOR, new DTIAppletStatusMonitor() {
			public boolean appletIsNotReady(DTIApplet a) {
				if (arh.appletIsNotReady(a)) {
					return true;
				} else {
					return false;
				}
			}

			public void appletIsReady(DTIApplet a) {
				// Failures while applying the drop zone mode or the cookie are swallowed, so the
				// caller is still told that the applet is ready.
				_appletIsReady = true;
				if (_heavyDropZone) {
					try {
						_applet.useHeavyDropZone();
					} catch (Throwable t) {
					}
				}
				try {
					_applet.setCookie(DTI.cookie());
				} catch (Throwable t) {
				}
				arh.appletIsReady(a);
			}

			public void appletFailedToLoad(DTIApplet a, String reason) {
				arh.appletFailedToLoad(a, reason);
				// Iterating over a copy lets a listener remove itself during the callback without
				// disturbing the loop.
				for (DTIReadyListener l : new ArrayList<DTIReadyListener>(_listeners)) {
					l.failed(reason);
				}
			}

			public void agentFailedToStart(DTIApplet a, String reason) {
				arh.agentFailedToStart(a, reason);
				for (DTIReadyListener l : new ArrayList<DTIReadyListener>(_listeners)) {
					l.failed(reason);
				}
			}

			public boolean agentIsNotReady(DTIApplet a) {
				if (arh.agentIsNotReady(a)) {
					return true;
				} else {
					return false;
				}

			}

			public void agentIsReady(final DTIApplet a, final int port, final int securePort) {

				// The ports are cached and the flag set before the server address is sent, so
				// serviceURL() and enabled() already answer during that exchange.
				_activated = true;

				// -- cache the port;
				_port = port;
				_sport = securePort;

				// -- pass the server address to the local agent before
				// -- reporting the agent as ready.
				LocalAgent.sendServerAddressToAgent(true, new ResponseHandler() {
					@Override
					public void processError(Throwable se) {
						// If the agent cannot take the server address, activation is withdrawn and
						// everyone is told that startup failed, with the error's message.
						_activated = false;
						arh.agentFailedToStart(a, se.getMessage());
						List<DTIReadyListener> ls = new ArrayList<DTIReadyListener>(_listeners);
						for (DTIReadyListener l : ls) {
							l.failed(se.getMessage());
						}
					}

					@Override
					public void processResponse(XmlElement xe, List<Output> outputs) {
						// Ready listeners and the caller are told only after the agent has
						// accepted the server address.
						arh.agentIsReady(a, port, securePort);
						List<DTIReadyListener> ls = new ArrayList<DTIReadyListener>(_listeners);
						for (DTIReadyListener l : ls) {
							l.activated();
						}
					}
				});
			}
		});
	}

	public static void useHeavyDropZone() {
		// The flag is set even when no applet is ready; appletIsReady applies it later.
		_heavyDropZone = true;
		if (_appletIsReady) {
			try {
				_applet.useHeavyDropZone();
			} catch (Throwable t) {
			}
		}
	}

	public static void showFileDropTargetAt(int x, int y, int sx, int sy) {
		if (_appletIsReady) {
			try {
				// The applet and the in-page container are positioned separately: sx and sy go to
				// the applet, x and y to the container.
				_applet.showDropZoneAt(sx, sy);
			} catch (Throwable t) {
			}
		}
		showInternalDropTargetAt(x, y);
	}

	private static void showInternalDropTargetAt(int x, int y) {
		// With a heavy drop zone the applet shows the target itself, so the container is not
		// moved.
		if (_heavyDropZone) {
			return;
		}
		if (_cx == x && _cy == y) {
			return;
		}
		_cx = x;
		_cy = y;

		Style s = _containerStyle;
		// Example: a point at (100, 50) gives left 90 and top 40, centring the 21 pixel square on
		// it.
		s.setLeft(_cx - DROP_ZONE_HALF_SIZE, Unit.PX);
		s.setTop(_cy - DROP_ZONE_HALF_SIZE, Unit.PX);
		s.setZIndex(Integer.MAX_VALUE);
	}

	public static void hideFileDropTarget() {
		if (_appletIsReady) {
			try {
				_applet.hideDropZone();
			} catch (Throwable t) {
			}
		}
		hideInternalDropTarget();
	}

	private static void hideInternalDropTarget() {
		// Already hidden, so nothing is written.
		if (_cx == HIDDEN_X) {
			return;
		}
		System.out.println("Hiding..");
		_cx = HIDDEN_X;
		_cy = HIDDEN_Y;

		Style s = _containerStyle;
		s.setLeft(_cx, Unit.PX);
		s.setTop(_cy, Unit.PX);
	}

	public static List<LocalFile> droppedFiles() {
		return _applet.droppedFiles();
	}

	public static void declareTasks() {
		// Guards against declaring the file tasks more than once across repeated installs.
		if (_declaredTasks) {
			return;
		}
		_declaredTasks = true;
		FileTasks.declare();
	}

	public static void deinstall() {
		if (_container == null) {
			return;
		}
		// A container found in the page keeps its applet; only the activation and the LiveConnect
		// link are cleared below.
		if (_createdContainer) {
			_applet.abort();
			_applet = null;
			_appletIsReady = false;
			_container.removeFromParent();
			_container = null;
		}
		_activated = false;
		DTILiveConnect.setApplet(null);
	}

	public static void enable() {
		_enabled = true;
	}

	public static void disable() {
		_enabled = false;
	}

	public static String proxyHost() {
		if (_applet == null) {
			return null;
		}
		return _applet.proxyHost();
	}

	public static int proxyPort() {
		if (_applet == null) {
			return -1;
		}
		return _applet.proxyPort();
	}

	public static LocalFileSystem fileSystem() {
		if (_fileSystem == null) {
			_fileSystem = new LocalFileSystem();
		}
		return _fileSystem;
	}

	public static ServiceRequest sendRequestToApplet(ServiceRequest r, int seq, String service, String args,
			int nbOutputs, final ResponseHandler rh) {
		// The request carries the current session id and the given sequence number, with no route.
		String request = RemoteServer.createRequestXML(RemoteServer.sessionId(), seq, null, service, args, nbOutputs);
		// A new request is built only when none is passed in; a passed-in request is reused and
		// returned as it is.
		if (r == null) {
			r = new AppletServiceRequest(serviceURL(), true, service, args, nbOutputs, rh);
		}
		final ServiceRequest rr = r;
		try {
			DTIApplet.Request ar = _applet.sendRequestToAgent(request, new DTIApplet.RequestCallback() {
				public void process(XmlElement re) {
					// A null response may mean the agent has gone; after a successful reconnect
					// the null response is still handed to processResponse.
					if (re == null) {
						if (!checkIfAgentHasTerminated()) {
							RemoteServer.processResponse(re, rr, rh);
						}
					} else {
						RemoteServer.processResponse(re, rr, rh);
					}
				}
			});
			// Only an AppletServiceRequest keeps the handle to the request sent to the agent.
			if (rr instanceof AppletServiceRequest) {
				((AppletServiceRequest) rr).setRequest(ar);
			}
		} catch (Throwable t) {
			// A failure to send is reported to the handler, and the request object is still
			// returned.
			rh.processError(t);
		}
		return rr;
	}

	public static boolean checkIfAgentHasTerminated() {
		// Once termination is recorded, no further reconnect is tried here; call reconnectToAgent
		// to retry.
		if (_agentHasTerminated) {
			return true;
		}
		// A successful reconnect may bring new ports, so both are refreshed.
		if (_applet.reconnectToAgent()) {
			_port = _applet.agentPortNumber();
			_sport = _applet.agentSecurePortNumber();
			_agentHasTerminated = false;
		} else {
			if (!_agentHasTerminated) {
				// Terminated listeners are notified only on the first detection, because the flag
				// is set right after.
				if (!ListUtil.isEmpty(_tls)) {
					for (DTITerminatedListener tl : _tls) {
						tl.terminated();
					}
				}
				_agentHasTerminated = true;
			}
		}
		return _agentHasTerminated;
	}

	public static boolean reconnectToAgent() {
		// Unlike checkIfAgentHasTerminated, this ignores the terminated flag and never notifies
		// listeners; it needs an installed applet.
		if (_applet.reconnectToAgent()) {
			_port = _applet.agentPortNumber();
			_sport = _applet.agentSecurePortNumber();
			_agentHasTerminated = false;
			return true;
		}
		return false;
	}

	public static String cookie() {
		return _cookie;
	}

	public static boolean canCallAppletMethods() {
		if (_applet == null) {
			return false;
		}
		return _applet.canCallMethods();
	}

	private static void terminateAgent() {
		if (_applet == null) {
			return;
		}
		try {
			_applet.terminateAgent();
		} catch (Throwable t) {
		}
		_agentHasTerminated = false;
	}
}
