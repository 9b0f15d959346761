/*
 * Sends requests from the browser to the local DTI agent. Each call gets the agent's service URL
 * from DTI and sends the request either by AJAX or through the applet; the transport is chosen
 * once per page from the browser type. Before use, sendServerAddressToAgent tells the agent which
 * server the page came from. On HTTPS pages it first pings the agent at its HTTP-only URL, then
 * through the normal URL, and finally sends the user to accept the agent's certificate. Static
 * handlers set by the page decide how errors, proxy logins and that certificate prompt are shown.
 * Ready listeners are told when the agent comes up or goes down.
 */
package arc.mf.client;

import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIReadyListener;
import arc.mf.client.file.LocalFile;
import arc.mf.client.util.URL;
import arc.mf.client.util.UnhandledException;
import arc.mf.client.util.UserAgent;
import arc.mf.client.xhr.ExCommunicationFailure;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.List;

public class LocalAgent {

	/**
	 * Passed to response handlers when DTI gives no service URL for the agent.
	 */
	public static class ExNotAvailable extends Throwable {

		public ExNotAvailable() {
			super("The local agent is not running. Cannot send requests.");
		}
	}

	public static class ExCrossDomain extends Throwable {

		public ExCrossDomain(String url) {
			super("Cross-domain request to " + url + " not permitted: access denied");
		}
	}

	/**
	 * Name of the proxy credential check service. handleError never reports errors for it, so only
	 * the ProxyAuthResponse deals with a failure.
	 */
	private static final String ROUTE_PROXY_CREDS_CHECK = "route.proxy.credentials.set";

	/**
	 * Transport codes. _send starts at SEND_UNKNOWN, and sendMethod replaces it with AJAX or
	 * applet on first use; after that it never changes.
	 */
	private static final int SEND_UNKNOWN = 0;
	private static final int SEND_AJAX = 1;
	private static final int SEND_APPLET = 2;

	/**
	 * Sequence number sent with every agent request; nothing in this class changes it from 1.
	 */
	private static int _seq = 1;
	private static LocalAgent.ErrorHandler _errorHandler = null;
	private static ProxyAuthHandler _paHandler = null;
	private static SecureAgentHandler _saHandler = null;
	private static int _send = SEND_UNKNOWN;

	public static void setErrorHandler(LocalAgent.ErrorHandler eh) {
		_errorHandler = eh;
	}

	public static void setProxyAuthenticationHandler(ProxyAuthHandler pah) {
		_paHandler = pah;
	}

	public static void setSecureAgentHandler(SecureAgentHandler sah) {
		_saHandler = sah;
	}

	public static boolean enabled() {
		return DTI.enabled();
	}

	/**
	 * Created by the first addReadyListener call, which is also the only time a DTI listener is
	 * registered. Every later listener is added to this list and is notified through that single
	 * DTI listener.
	 */
	private static List<LocalAgentReadyListener> _rls = null;

	public static void addReadyListener(LocalAgentReadyListener l) {
		if (_rls == null) {
			_rls = new ArrayList<LocalAgentReadyListener>();
			_rls.add(l);
			DTI.addReadyListener(new DTIReadyListener() {

				// A DTI failure and a deactivation both report disabled to each listener.
				public void failed(String reason) {
					for (LocalAgentReadyListener l : _rls) {
						l.disabled();
					}
				}

				public void activated() {
					for (LocalAgentReadyListener l : _rls) {
						l.enabled();
					}
				}

				public void deactivated() {
					for (LocalAgentReadyListener l : _rls) {
						l.disabled();
					}
				}
			});
		} else {
			_rls.add(l);
		}
	}

	public static void removeReadyListener(LocalAgentReadyListener l) {
		// Removing a listener before any has been added is a no-op.
		if (_rls == null) {
			return;
		}
		_rls.remove(l);
	}

	/**
	 * When DTI is disabled, rh.processResponse(null, null) is called at once, so callers must
	 * accept a null document. The page's protocol decides whether the HTTPS probing path runs
	 * first.
	 */
	public static void sendServerAddressToAgent(final boolean checkConnectivity, final ResponseHandler rh) {
		if (!DTI.enabled()) {
			rh.processResponse(null, null);
			return;
		}
		if (usingHTTPS()) {
			probeHttpsOnlyAndSendServerAddressToAgent(checkConnectivity, rh);
		} else {
			sendServerAddressToAgentNow(checkConnectivity, rh);
		}
	}

	private static boolean usingHTTPS() {
		String url = GWT.getHostPageBaseURL();
		int idx = url.indexOf(':');
		if (idx == -1) {
			return false;
		}
		String proto = url.substring(0, idx);
		if (proto.equalsIgnoreCase("https")) {
			return true;
		}
		return false;
	}

	/**
	 * First attempt on an HTTPS page: ping the agent at its HTTP-only URL. A reply switches DTI to
	 * HTTP only and then sends the address. A failed ping or a thrown error falls back to the
	 * HTTPS probe. Only a missing URL ends here, with ExNotAvailable.
	 */
	private static void probeHttpsOnlyAndSendServerAddressToAgent(final boolean checkConnectivity, final ResponseHandler rh) {
		try {
			String url = DTI.serviceURL(true);
			if (url == null) {
				rh.processError(new ExNotAvailable());
				return;
			}
			// The ping is sent with displayErrors false, so a failed probe is not shown to the
			// user and only starts the next step.
			sendAJAXRequest(url, "agent.ping", null, 0, new ResponseHandler() {

				public void processResponse(XmlElement xe, List<Output> outputs) {
					DTI.setUseHTTPOnly(true);
					sendServerAddressToAgentNow(checkConnectivity, rh);
				}

				public void processError(Throwable se) {
					probeHttpsAndSendServerAddressToAgent(checkConnectivity, rh);
				}
			}, false);
		} catch (Throwable t) {
			probeHttpsAndSendServerAddressToAgent(checkConnectivity, rh);
		}
	}

	/**
	 * Second attempt: ping through execute, at the normal service URL with the chosen transport.
	 * Success sends the address, and any failure leads to the certificate step. With no URL,
	 * execute still reports ExNotAvailable through handleError before this fallback runs.
	 */
	private static void probeHttpsAndSendServerAddressToAgent(final boolean checkConnectivity, final ResponseHandler rh) {
		try {
			execute("agent.ping", null, 0, new ResponseHandler() {

				public void processResponse(XmlElement xe, List<Output> outputs) {
					sendServerAddressToAgentNow(checkConnectivity, rh);
				}

				public void processError(Throwable se) {
					requestToSecureAgent(checkConnectivity, rh);
				}
			}, false);
		} catch (Throwable t) {
			requestToSecureAgent(checkConnectivity, rh);
		}
	}

	/**
	 * Last resort: send the browser to DTI's security page so the user can accept the agent's
	 * certificate. With no SecureAgentHandler, an alert is shown and the page is redirected
	 * straight away. Otherwise the handler shows the message with securityURL(false) and the
	 * redirect happens only when it calls proceed. rh is never called on this path.
	 */
	private static void requestToSecureAgent(final boolean checkConnectivity, final ResponseHandler rh) {
		final String bs = null;
		UserAgent ua = UserAgent.agent();
		switch (ua.browser()) {
		default:
		}
		String msg = "It appears that we are unable to communicate with the local DTI agent using HTTPS.\n\nYour browser may have security settings that are preventing this.";
		if (bs != null) {
			msg += "\n" + bs;
		}
		msg += "\n\nYou will be redirected to a page to accept the security credentials for the local agent.";
		msg += "\n\nAdd the exception (permanently) and then you will be returned to this page.";
		if (_saHandler == null) {
			Window.alert(msg);
			Window.Location.assign(DTI.securityURL(true));
		} else {
			_saHandler.requestToSecureAgent(DTI.securityURL(false), msg, new SecureAgentResponse() {

				public void proceed() {
					Window.Location.assign(DTI.securityURL(true));
				}
			});

		}
	}

	/**
	 * Sends route.create with the page's protocol and host, and the port unless the URL has none
	 * (-1). DTI's proxy host and port, and its cookie, are added when present. Any exception while
	 * building or sending the request goes to rh.processError.
	 */
	private static void sendServerAddressToAgentNow(final boolean checkConnectivity, final ResponseHandler rh) {
		try {
			final URL url = new URL(GWT.getHostPageBaseURL());
			XmlStringWriter w = new XmlStringWriter();
			w.add("protocol", url.protocol());
			w.add("host", url.host());
			if (url.port() != -1) {
				w.add("port", url.port());
			}
			String proxyHost = DTI.proxyHost();
			if (proxyHost != null) {
				w.push("proxy");
				w.add("host", proxyHost);
				w.add("port", DTI.proxyPort());
				w.pop();
			}
			String ck = DTI.cookie();
			if (ck != null && !ck.isEmpty()) {
				w.add("cookie", ck);
			}
			ResponseHandler erh = rh;
			// With checkConnectivity, the agent is asked to check the route, and rh is wrapped so
			// that a route/error element in the reply becomes an error. Without it, rh receives
			// the reply as it is.
			if (checkConnectivity) {
				w.add("check", checkConnectivity);
				erh = new ResponseHandler() {

					public void processResponse(XmlElement xe, List<Output> outputs) {
						XmlElement ee = xe.element("route/error");
						// No route/error means the route works. rh may be null here, unlike in the
						// error branches below.
						if (ee == null) {
							if (rh != null) {
								rh.processResponse(xe, outputs);
							}
							return;
						}
						String proxyHost = DTI.proxyHost();
						int proxyPort = DTI.proxyPort();
						String px;
						// px names the proxy; for example, host "p" and port 8080 give " (via
						// proxy p:8080)". With no proxy it stays empty, and a firewall hint is
						// used instead.
						if (proxyHost != null) {
							px = " (via proxy " + proxyHost + ":" + proxyPort + ")";
						} else {
							px = "";
						}
						// The error's type attribute, matched ignoring case, picks the message:
						// resolve, connect, proxy-auth or ping. For any other type, neither method
						// of rh is called.
						String type = ee.value("@type");
						if (type.equalsIgnoreCase("resolve")) {
							if (px.length() == 0) {
								px = ". This may mean the host environment must be using a secure proxy and/or firewall.";
							}
							rh.processError(new Exception("Could not resolve host name: " + url.host() + px));
						} else if (type.equalsIgnoreCase("connect")) {
							String ip = xe.value("route/@ip");
							String port = xe.value("route/@port");
							String msg = xe.value("route/error/message");
							String stack = xe.value("route/error/stack");
							if (px.length() == 0) {
								// The firewall hint is added only when no proxy is in use. The
								// server stack trace, if present, follows on a new line.
								msg += " This may mean the host environment must be using a secure proxy and/or firewall.";
							}
							if (stack != null) {
								msg += "\n" + stack;
							}
							rh.processError(new Exception("Could not connect to host: " + url.host() + " [ip=" + ip + ", port=" + port + "]"
									+ px + ": " + msg));
						} else if (type.equalsIgnoreCase("proxy-auth")) {
							String ip = xe.value("route/@ip");
							String port = xe.value("route/@port");
							String msg = xe.value("route/error/message");
							// Asks for a proxy login. If it succeeds, rh gets the original reply
							// even though that reply held an error.
							requestProxyCredentials(url.host(), ip, port, proxyHost, px, msg, rh, xe);
						} else if (type.equalsIgnoreCase("ping")) {
							String ip = xe.value("route/@ip");
							String port = xe.value("route/@port");
							String msg = xe.value("route/error/message");
							rh.processError(new Exception("Could not send data to host: " + url.host() + " [ip=" + ip + ", port=" + port + "]"
									+ px + ": " + msg));
						}
					}

					public void processError(Throwable se) {
						rh.processError(se);
					}
				};
			}
			execute("route.create", w.document(), 0, erh);
		} catch (Throwable t) {
			rh.processError(t);
		}
	}

	/**
	 * Send proxy credentials to (local) agent for storing and utilising
	 * 'behind-the-scenes'.
	 */
	public static void checkProxyCredentials(String user, String password, boolean save, final ProxyAuthResponse par) {
		// Sends user, password and the save flag. Any reply counts as success and any error as
		// failure, and handleError stays silent for this service.
		XmlStringWriter w = new XmlStringWriter();
		w.add("user", user);
		w.add("password", password);
		w.add("save", save);
		execute(ROUTE_PROXY_CREDS_CHECK, w.document(), 0, new ResponseHandler() {

			public void processResponse(XmlElement xe, List<Output> outputs) {
				par.succedded();
			}

			public void processError(Throwable se) {
				par.failed();
			}
		});
	}

	/**
	 * Method for 'on-the-fly' getting of proxy credentials on failure of
	 * routing request.
	 */
	private static void requestProxyCredentials(final String host, String ip, String port, String proxyHost, String px, String msg,
			final ResponseHandler rh, final XmlElement xe) {
		// Built first so that a missing handler and a failed login report the same text.
		final String failMsg = "Could not connect to host (no proxy credentials handler): " + host + " [ip=" + ip + ", port=" + port + "]" + px
				+ ": " + msg;
		if (_paHandler == null) {
			rh.processError(new Exception(failMsg));
			return;
		}
		// On success, rh is given xe, the reply that carried the proxy-auth error, with null
		// outputs.
		_paHandler.requestProxyCredentials(proxyHost, new ProxyAuthResponse() {

			public void succedded() {
				rh.processResponse(xe, null);
			}

			public void failed() {
				rh.processError(new Exception(failMsg));
			}
		});
	}

	public static ServiceRequest execute(String service, ResponseHandler rh) {
		return execute(service, null, 0, rh);
	}

	/**
	 * Asks the agent to run a server service through remote.service. args are nested under an args
	 * element, and the input and output files are passed as local paths.
	 */
	public static ServiceRequest executeRemoteService(String service, String args, LocalFile in, LocalFile out, ResponseHandler rh) {
		XmlStringWriter w = new XmlStringWriter();
		w.add("service", service);
		if (args != null) {
			w.push("args");
			w.setValue(args, false);
			w.pop();
		}
		if (in != null) {
			w.add("input", in.path());
		}
		if (out != null) {
			w.add("output", out.path());
		}
		return execute("remote.service", w.document(), 0, rh);
	}

	/**
	 * As above, but when a route is given the service element carries the route's target as an
	 * attribute. Every input file is listed, and nbOutputs is passed through.
	 */
	public static ServiceRequest executeRemoteService(ServerRoute route, String service, String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
		XmlStringWriter w = new XmlStringWriter();
		if (route == null) {
			w.add("service", service);
		} else {
			w.add("service", new String[] { "target", route.target() }, service);
		}
		if (args != null) {
			w.push("args");
			w.setValue(args, false);
			w.pop();
		}
		if (inputs != null) {
			for (LocalFile in : inputs) {
				w.add("input", in.path());
			}
		}
		return execute("remote.service", w.document(), nbOutputs, rh);
	}

	public static ServiceRequest execute(String service, String args, ResponseHandler rh) {
		return execute(service, args, 0, rh);
	}

	public static ServiceRequest execute(String service, String args, int nbOutputs, ResponseHandler rh) {
		return execute(service, args, nbOutputs, rh, true);
	}

	/**
	 * With no service URL the error is reported and passed to the handler, if any, and null is
	 * returned.
	 */
	public static ServiceRequest execute(String service, String args, int nbOutputs, ResponseHandler rh, boolean displayErrors) {
		// A missing URL is reported through handleError even when displayErrors is false, and rh
		// receives a separate ExNotAvailable instance.
		String url = DTI.serviceURL();
		if (url == null) {
			handleError(service, new ExNotAvailable());
			if (rh != null) {
				rh.processError(new ExNotAvailable());
			}
			return null;
		}
		// sendMethod only returns AJAX or applet, so the default branch is not reached.
		switch (sendMethod()) {
		case SEND_AJAX:
			return sendAJAXRequest(url, service, args, nbOutputs, rh, displayErrors);
		case SEND_APPLET:
			return sendAppletRequest(url, service, args, nbOutputs, rh, displayErrors);
		default:
			throw new AssertionError("Invalid send method!");
		}
	}

	/**
	 * Same as execute, but uses DTI's HTTP-only URL and sends no arguments or outputs.
	 */
	public static ServiceRequest executeViaHTTPOnly(String service, ResponseHandler rh, boolean displayErrors) {
		String url = DTI.serviceURL(true);
		if (url == null) {
			handleError(service, new ExNotAvailable());
			if (rh != null) {
				rh.processError(new ExNotAvailable());
			}
			return null;
		}
		switch (sendMethod()) {
		case SEND_AJAX:
			return sendAJAXRequest(url, service, null, 0, rh, displayErrors);
		case SEND_APPLET:
			return sendAppletRequest(url, service, null, 0, rh, displayErrors);
		default:
			throw new AssertionError("Invalid send method!");
		}
	}

	/**
	 * Decided once: Internet Explorer 7 uses the applet and every other browser uses AJAX; the
	 * result is kept in _send.
	 */
	private static final int sendMethod() {
		switch (_send) {
		case SEND_UNKNOWN:
			UserAgent ua = UserAgent.agent();
			if (ua.browser().equals(UserAgent.Browser.IE) && ua.version().is(7)) {
				_send = SEND_APPLET;
			} else {
				_send = SEND_AJAX;
			}
			break;
		}
		return _send;
	}

	private static ServiceRequest sendAJAXRequest(String url, final String service, String args, int nbOutputs, final ResponseHandler rh,
			final boolean displayErrors) {
		// Reuses the server request path with the agent's URL, the current server session id and
		// _seq.
		return RemoteServer.sendAJAXRequestToServer(url, true, null, RemoteServer.sessionId(), _seq, null, service, args, nbOutputs, new ResponseHandler() {

			@Override
			public void processError(Throwable se) {
				// A communication failure after which DTI finds the agent has terminated goes to
				// rh only and is not displayed. The class must match exactly, so subclasses of
				// ExCommunicationFailure are displayed as usual.
				if (se != null && se.getClass().equals(ExCommunicationFailure.class) && DTI.checkIfAgentHasTerminated()) {
					if (rh != null) {
						rh.processError(se);
					}
					return;
				}
				if (displayErrors) {
					LocalAgent.handleError(service, se);
				}
				if (rh != null) {
					rh.processError(se);
				}
			}

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				if (rh != null) {
					rh.processResponse(xe, outputs);
				}
			}
		});
	}

	private static ServiceRequest sendAppletRequest(String url, final String service, String args, int nbOutputs, final ResponseHandler rh,
			final boolean displayErrors) {
		// Unlike the AJAX path, every applet error is shown when displayErrors is set, with no
		// check for a terminated agent.
		return DTI.sendRequestToApplet(null, _seq, service, args, nbOutputs, new ResponseHandler() {

			@Override
			public void processError(Throwable se) {
				if (displayErrors) {
					LocalAgent.handleError(service, se);
				}
				if (rh != null) {
					rh.processError(se);
				}
			}

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				if (rh != null) {
					rh.processResponse(xe, outputs);
				}
			}
		});
	}

	/**
	 * Returns false only when the agent is disabled. A null file returns true without sending
	 * anything. Otherwise file.open is sent with no handler, so its result is not awaited, though
	 * errors are still displayed.
	 */
	public static boolean open(LocalFile file) {
		if (!enabled()) {
			return false;
		}
		if (file == null) {
			return true;
		}
		XmlStringWriter w = new XmlStringWriter();
		w.add("file", file.path());
		execute("file.open", w.document(), null);
		return true;
	}

	/**
	 * Errors from the proxy credential check are dropped. Others go to the installed ErrorHandler,
	 * or else to UnhandledException with the service name as context.
	 */
	public static void handleError(String context, Throwable t) {
		if (context.equals(ROUTE_PROXY_CREDS_CHECK)) {
			return;
		}
		if (_errorHandler != null) {
			_errorHandler.report(context, t);
		} else {
			UnhandledException.report("Local agent error during: " + context, t);
		}
	}

	public interface ErrorHandler {

		void report(String context, Throwable t);
	}

	/**
	 * Asks the user for credentials for proxyHost and answers through par. Success passes the
	 * routing reply back to the caller as it is.
	 */
	public interface ProxyAuthHandler {

		void requestProxyCredentials(String proxyHost, ProxyAuthResponse par);
	}

	public interface ProxyAuthResponse {

		void succedded();

		void failed();
	}

	/**
	 * Shows msg with the agent's security URL. Calling proceed redirects the page there so the
	 * certificate can be accepted.
	 */
	public interface SecureAgentHandler {
		public void requestToSecureAgent(String url, String msg, SecureAgentResponse sar);
	}

	public interface SecureAgentResponse {
		public void proceed();
	}
}
