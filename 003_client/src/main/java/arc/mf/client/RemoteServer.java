package arc.mf.client;

import arc.mf.client.dti.DTI;
import arc.mf.client.file.LocalFile;
import arc.mf.client.form.FormRequest;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.xhr.AjaxRequest;
import arc.mf.client.xhr.AjaxRequestFactory;
import arc.mf.client.xhr.ExCommunicationFailure;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import com.google.gwt.user.client.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Static client-side gateway to the server. It holds one shared session (id, domain, user, name,
 * sequence) and sends each request to one of four places: the plugin server, the local agent, a
 * form post, or an AJAX call.
 */
public class RemoteServer {

    public static final String SVC_URL = "/__mflux_svc__/";

    private static LogonHandler _lh = null;
    private static String _app = null; // The name of the application
    private static String _licence = "WEB"; // The default licence
    private static String _sid = null; // The session id
    private static String _domain = null; // The most recent logon domain
    private static String _user = null; // The most recent logon user
    private static String _name = null; // The name of the person
    /**
     * Each request that carries a session takes the current value and increments it. The value is
     * recorded on the ServiceRequest so abort and status can refer to it later. It goes back to 1
     * whenever the session is cleared.
     */
    private static int _seq = 1; // The next request sequence number
    /**
     * Per-service record of whether an abort was honoured. A missing entry means unknown, so the
     * first abort or status call for a service is always sent.
     */
    private static Map<String, Boolean> _canAbort = new HashMap<String, Boolean>();
    /**
     * Set on the first communication failure and cleared by the next successful AJAX response, so
     * listeners hear each change once.
     */
    private static boolean _communicationFailure = false;
    private static List<ServerConnectivityListener> _scls = null;
    /**
     * Non-null only while an outage is being watched. It is cancelled and nulled as soon as a
     * response gets through.
     */
    private static Timer _connectivityTimer = null;

    /*
     * Handles the logon response:
     * - record the session and person name
     * - send the server address to the agent (under DTI)
     * - call the responder
     */
    private static class LogonServiceHandler implements ResponseHandler {

        private ResponseHandler _rh;

        public LogonServiceHandler(ResponseHandler rh) {
            _rh = rh;
        }

        /**
         * The session is stored before the agent is told the server address. The caller's handler
         * then gets null xml and null outputs, not the logon reply.
         */
        public void processResponse(XmlElement xe, List<Output> outputs) {
            String sid = xe.value("session");
            String name = xe.value("user/name");
            setSessionId(sid);
            setPersonName(name);
            /*
             * Inform the agent about the server address (will be a no-op unless
             * we're running in DTI). The agent will allocate a dtiSession.
             */
            LocalAgent.sendServerAddressToAgent(true, new ResponseHandler() {
                public void processError(Throwable se) {
                    /*
                     * - ignore errors
                     */
                    _rh.processResponse(null, null);
                }

                public void processResponse(XmlElement xe, List<Output> outputs) {
                    _rh.processResponse(null, null);
                }
            });
        }

        public void processError(Throwable se) {
            _rh.processError(se);
        }
    }

    /**
     * Sets the name of the application. Optional. If provided, it will be
     * reported in audit logs.
     * 
     * @param appName
     *            The name of the application.
     */
    public static void setApplicationName(String appName) {
        _app = appName;
    }

    /*
     * Set the logon handler.
     */
    public static void setLogonHandler(LogonHandler lh) {
        _lh = lh;
        // Initialises PluginRemoteServer on every call, not just the first.
        PluginRemoteServer.initialize();
    }

    /**
     * Returns true if this is connected to the server.
     * 
     * @return true, if a session is in place
     */
    public static boolean haveSession() {
        // Looks only at the local session id. In a plugin environment sessionId() may still return
        // a value while this returns false.
        if (_sid == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the session.
     * 
     * @return The session
     */
    public static String sessionId() {
        if (Plugin.isPluginEnvironment()) {
            return PluginRemoteServer.sessionId();
        }
        return _sid;
    }

    /*
     * Sets the session Id for this client.
     */
    private static void setSessionId(String sid) {
        _sid = sid;
    }

    /**
     * Returns the authentication domain this is connected to, or was previously
     * connected to if no current connection.
     * 
     * @return The domain, or null, if never connected.
     */
    public static String domain() {
        return _domain;
    }

    /**
     * Returns the user.
     * 
     * @return The user, or null, if never connected.
     */
    public static String user() {
        return _user;
    }

    /**
     * Returns the name of the logged on user.
     * 
     * @return The name.
     */
    public static String personName() {
        return _name;
    }

    /*
     * Sets the person's name
     */
    private static void setPersonName(String name) {
        _name = name;
    }

    /**
     * Register a listener for connectivity events. Once registered, this
     * listener will be informed if a communication failure is detected (by a
     * service call) and again once the connection is regained.
     * 
     * @param scl
     *            The listener.
     */
    public static void addConnectivityListener(ServerConnectivityListener scl) {
        // The list is created lazily. Adding the same listener twice means it is notified twice.
        if (_scls == null) {
            _scls = new ArrayList<ServerConnectivityListener>();
        }
        _scls.add(scl);
    }

    /**
     * De-registers a listener.
     * 
     * @param scl
     *            The listener.
     */
    public static void removeConnectivityListener(ServerConnectivityListener scl) {
        if (_scls == null) {
            return;
        }
        _scls.remove(scl);
    }

    /**
     * Sends a logon request request. Relates the response to the given handler.
     * 
     * @param domain
     *            The authentication domain.
     * @param user
     *            The user (name or Id)
     * @param password
     *            The password
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest logon(String domain, String user, String password, ResponseHandler rh) {

        /*
         * Specifically invoke sendRequestToServer so not setting the session
         * Id. Attempt the logon and if successful then save the session Id, and
         * communicate with the agent to setup DTI (if it is running).
         */
        XmlStringWriter w = new XmlStringWriter();
        // Application name and licence are sent only when non-null.
        if (_app != null) {
            w.add("app", null, _app);
        }
        if (_licence != null) {
            w.add("licence", null, _licence);
        }
        w.add("domain", null, domain);
        w.add("user", null, user);
        w.add("password", null, password);
        /*
         * Always clear any prior session; reset domain, user and name to values
         * used for new logon
         */
        _sid = null;
        _domain = domain;
        _user = user;
        _name = null;
        /*
         * Relate service call to this local handler
         */
        return sendRequestToServer(null, null, 0, null, "system.logon", w.document(), null, 0,
                new LogonServiceHandler(rh));
    }

    /**
     * Executes a given service
     * 
     * @param service
     *            The name of the server service to be executed.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest execute(String service, ResponseHandler rh) {
        return execute(service, null, 0, rh);
    }

    /**
     * Executes a given service, supplying a set of parameters.
     * 
     * @param service
     *            The name of the server service to be executed.
     * @param args
     *            The service arguments.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest execute(String service, String args, ResponseHandler rh) {
        return execute(service, args, 0, rh);
    }

    /**
     * Executes a given service, supplying a set of inputs.
     * 
     * @param service
     *            The name of the server service to be executed.
     * @param args
     *            The service arguments.
     * @param inputs
     *            The input file descriptions.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest execute(String service, String args, List<LocalFile> inputs, ResponseHandler rh) {
        return execute(service, args, inputs, 0, rh);
    }

    /**
     * Executes a given service, requesting a specific number of outputs.
     * 
     * @param service
     *            The name of the server service to be executed.
     * @param args
     *            The service arguments.
     * @param nbOutputs
     *            The desired number of outputs.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest execute(String service, String args, int nbOutputs, ResponseHandler rh) {
        return execute(service, args, null, nbOutputs, rh);
    }

    /**
     * Executes a given service, supplying a set of inputs and requesting a
     * specific number of outputs.
     * 
     * @param service
     *            The name of the server service to be executed.
     * @param args
     *            The service arguments.
     * @param inputs
     *            The input file descriptions.
     * @param nbOutputs
     *            The desired number of outputs.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest execute(String service, String args, List<LocalFile> inputs, int nbOutputs,
            ResponseHandler rh) {
        return (execute(null, service, args, inputs, nbOutputs, rh));
    }

    /**
     * Execute the given service without a login.
     * 
     * @param service
     *            The name of the server service to be executed.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest executeWithoutLogin(String service, ResponseHandler rh) {
        return executeWithoutLogin(service, null, rh);
    }

    /**
     * Execute the given service without a login
     * 
     * @param service
     *            The name of the server service to be executed.
     * @param args
     *            The service arguments.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest executeWithoutLogin(String service, String args, ResponseHandler rh) {
        ServiceRequest sr = new ServiceRequest(SVC_URL, false, null, service, args, null, 0, rh);
        // Sends with whatever session exists, which may be null, and never calls the logon
        // handler. A sequence number is taken either way.
        return sendRequestToServer(sr, _sid, _seq++, null, service, args, null, 0, rh);
    }

    /**
     * Executes a given service
     * 
     * @param route
     *            The route for the request (may be null).
     * @param service
     *            The name of the server service to be executed.
     * @param args
     *            The service arguments.
     * @param inputs
     *            The input file descriptions.
     * @param nbOutputs
     *            The desired number of outputs.
     * @param rh
     *            The response handler.
     * @return The service request.
     */
    public static ServiceRequest execute(ServerRoute route, String service, String args, List<LocalFile> inputs,
            int nbOutputs, ResponseHandler rh) {
        /*
         * If this is an MFPlugin, call the PluginRemoteServer directly
         */
        if (Plugin.isPluginEnvironment()) {
            // All routing is left to the plugin server, and the route argument is not passed on.
            return PluginRemoteServer.execute(service, args, inputs, nbOutputs, rh);
        } else {
            ServiceRequest sr = new ServiceRequest(SVC_URL, false, route, service, args, inputs, nbOutputs, rh);
            // Without a session nothing is sent here. The request is returned unsent and goes out
            // only if the logon handler sends it later.
            if (_sid == null) {
                /*
                 * Have not yet obtained a session with the server.
                 */
                if (_lh == null) {
                    // An Error rather than an Exception, so a catch of Exception will not stop it.
                    throw new AssertionError("No logon handler has been set for RemoteServer");
                }
                /*
                 * Ask for logon.
                 */
                _lh.processLogon(sr);
                return sr;
            } else {
                return sendRequestToServer(sr, _sid, _seq++, route, service, args, inputs, nbOutputs, rh);
            }
        }
    }

    public static ServiceRequest anonymousExecute(String service, String args, ResponseHandler rh) {
        /*
         * Sent without a session.
         */
        ServiceRequest sr = new ServiceRequest(SVC_URL, false, null, service, args, null, 0, rh);
        // With a null session the XML has no session or seq attributes. The number taken is only
        // recorded on the request.
        return sendRequestToServer(sr, null, _seq++, null, service, args, null, 0, rh);
    }

    /**
     * Log off
     */
    public static void logoff() {
        logoff(null);
    }

    /**
     * Log off and inform the given handler.
     */
    public static void logoff(ResponseHandler rh) {
        // Without a session nothing is sent, and rh is never called.
        if (_sid == null) {
            return;
        }
        // Local state is cleared straight after sending, without waiting for the reply. The reply
        // goes to rh, which may be null.
        sendRequestToServer(null, _sid, _seq++, null, "system.logoff", null, null, 0, rh);
        loggedOff();
    }

    /*
     * Remove logged off state
     */
    private static void loggedOff() {
        // The person name is kept here. Only the session, domain, user and sequence are reset.
        _sid = null;
        _domain = null;
        _user = null;
        _seq = 1;
        /*
         * Leave the application name and licence. If logged on again, they will
         * be used.
         */
    }

    /**
     * Returns the url for the icon of the specified asset and version.
     * 
     * @param id
     *            The asset id.
     * @param version
     *            The asset version.
     * @param size
     *            The max icon size (width or height).
     * @return The URL.
     */
    public static String iconUrl(long id, int version, int size) {
        // The session goes in the _skey query parameter. With no session, string concatenation
        // writes the text "null" there.
        return "/mflux/icon.mfjp" + "?_skey=" + sessionId() + "&id=" + id + "&version=" + version + "&size=" + size;
    }

    /**
     * Returns the url for the icon of the given filename.
     * 
     * @param filename
     *            The filename
     * @param size
     *            The max icon size (width or height).
     * @return The URL.
     */
    public static String iconUrlForFile(String filename, int size) {
        // The extension is taken after the last dot: "a.tar.gz" gives "gz" and "a." gives an empty
        // extension. A name with no dot is sent as type content/unknown.
        int idx = filename.lastIndexOf('.');
        if (idx == -1) {
            return "/mflux/icon.mfjp" + "?_skey=" + _sid + "&type=" + "content/unknown" + "&size=" + size;
        }
        String ext = filename.substring(idx + 1);
        return "/mflux/icon.mfjp" + "?_skey=" + _sid + "&ext=" + ext + "&size=" + size;
    }

    /**
     * Returns the url for the content of the specified asset and version.
     * 
     * @param id
     *            The asset id
     * @param version
     *            The asset version
     * @return The URL.
     */
    public static String contentUrl(long id, int version) {
        return "/mflux/content.mfjp" + "?_skey=" + sessionId() + "&id=" + id + "&version=" + version;
    }

    /**
     * Returns the url for the given asset and version. This returns an explicit
     * url for displaying content inline.
     * 
     * @param id
     *            The asset id
     * @param version
     *            The asset version
     * @return The URL.
     */
    public static String inlineContentUrl(long id, int version) {
        return "/mflux/content.mfjp" + "?_skey=" + sessionId() + "&id=" + id + "&version=" + version
                + "&disposition=inline";
    }

    /**
     * Returns the url for the given asset and version. This returns an explicit
     * url for fetching content as an attachment.
     * 
     * @param id
     *            The asset id
     * @param version
     *            The asset version
     * @return The URL.
     */
    public static String attachmentContentUrl(long id, int version) {
        return "/mflux/content.mfjp" + "?_skey=" + sessionId() + "&id=" + id + "&version=" + version
                + "&disposition=attachment";
    }

    /**
     * Returns the url for an image pyramid tile of the given asset and version,
     * at the given zoom factor and location.
     * 
     * @param id
     *            The asset id
     * @param version
     *            The asset version
     * @param zoom
     *            The zoom factor
     * @param x
     *            The x coord.
     * @param y
     *            The y coord.
     * @return The URL.
     */
    public static String imagePyramidTileUrl(long id, int version, int zoom, long x, long y) {
        return "/mflux/iptile.mfjp" + "?_skey=" + sessionId() + "&id=" + id + "&version=" + version + "&zoom=" + zoom
                + "&x=" + x + "&y=" + y;
    }

    /**
     * Sends the given service request to the server with the current session.
     */
    protected static void execute(ServiceRequest sr) {
        // Resends a request built earlier, using the session current at this moment and a fresh
        // sequence number. A resent request therefore gets a new number.
        sendRequestToServer(sr, _sid, _seq++, sr.target(), sr.service(), sr.arguments(), sr.inputs(), sr.nbOutputs(),
                sr.responseHandler());
    }

    /*
     * Requests the abort of the given service request. Nothing is sent if the
     * server is known not to support abort for the service.
     */
    protected static void abort(final ServiceRequest sr, final ServiceAbortHandler ah) {
        // Once a service is known not to support abort, nothing is sent and ah is never called. An
        // unknown or true entry lets the request go out.
        Boolean ca = (Boolean) _canAbort.get(sr.service());
        if (ca != null) {
            if (!ca) {
                return;
            }
        }
        XmlStringWriter w = new XmlStringWriter();
        w.add("id", sr.sequenceId());
        w.add("if-possible", true);
        // Sequence -1 keeps the abort request from taking a number from _seq. The original request
        // is named by its recorded sequence id and routed to the same target.
        sendRequestToServer(null, _sid, -1, sr.target(), "system.session.task.abort", w.document(), null, 0,
                new ResponseHandler() {
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        String status = xe.value("status");
                        ServiceAbortHandler.Outcome outcome;
                        // The first three statuses must match exactly, while abort-not-supported
                        // ignores case. Any other status counts as FAILED.
                        if (status.equals("aborted")) {
                            outcome = ServiceAbortHandler.Outcome.ABORTED;
                        } else if (status.equals("task-not-found")) {
                            outcome = ServiceAbortHandler.Outcome.COMPLETED;
                        } else if (status.equals("service-not-found")) {
                            outcome = ServiceAbortHandler.Outcome.FAILED;
                        } else if (status.equalsIgnoreCase("abort-not-supported")) {
                            outcome = ServiceAbortHandler.Outcome.ABORT_NOT_SUPPORTED;
                        } else {
                            outcome = ServiceAbortHandler.Outcome.FAILED;
                        }
                        // Only ABORTED and COMPLETED mark the service abortable. Any other
                        // outcome, FAILED included, marks it not abortable, and later abort and
                        // status calls for that service then return without sending.
                        switch (outcome) {
                        case ABORTED:
                        case COMPLETED:
                            /*
                             * Remember abort is supported by server
                             */
                            _canAbort.put(sr.service(), true);
                            break;
                        default:
                            /*
                             * Remember abort not supported by server
                             */
                            _canAbort.put(sr.service(), false);
                            break;
                        }
                        if (ah != null) {
                            ah.abort(outcome, null);
                        }
                    }

                    // Transport errors leave the abort cache unchanged.
                    public void processError(Throwable se) {
                        if (ah != null) {
                            ah.abort(ServiceAbortHandler.Outcome.FAILED, se);
                        }
                    }
                });

    }

    /*
     * Requests the status of the given service request.
     */
    protected static void status(final ServiceRequest sr, final ServiceStatusHandler sh) {
        // Status uses the abort cache too. For a service marked not abortable no request is sent
        // and sh is not called.
        Boolean ca = (Boolean) _canAbort.get(sr.service());
        if (ca != null) {
            if (!ca) {
                return;
            }
        }
        XmlStringWriter w = new XmlStringWriter();
        w.add("id", sr.sequenceId());
        w.add("if-possible", true);
        sendRequestToServer(null, _sid, -1, sr.target(), "system.session.task.describe", w.document(), null, 0,
                new ResponseHandler() {
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        // st stays null when the reply has no task element or ServiceTask rejects
                        // it. sh is still called with null.
                        ServiceTask st = null;
                        XmlElement te = xe.element("task");
                        if (te != null) {
                            try {
                                st = new ServiceTask(te);
                            } catch (Throwable t) {
                                // Ignore
                            }
                        }
                        if (sh != null) {
                            sh.status(st);
                        }
                    }

                    public void processError(Throwable se) {
                        if (sh != null) {
                            sh.status(null);
                        }
                    }
                });

    }

    private static ServiceRequest sendRequestToServer(ServiceRequest r, String sid, int seq, ServerRoute route,
            String service, String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
        // Only requests with at least one input file that has a path take the agent or form route.
        // Only the AJAX route feeds the connectivity tracking.
        if (haveAnInput(inputs)) {
            if (DTI.enabled()) {
                /*
                 * Request passed to agent to handle as appropriate.
                 */
                return LocalAgent.executeRemoteService(route, service, args, inputs, nbOutputs, rh);
            } else {
                return FormRequest.sendRequestToServer(r, sid, seq, route, service, args, inputs, nbOutputs, rh);
            }
        } else {
            /*
             * Inject a response handler that will monitor communication
             * failures with the server.
             */
            return sendAJAXRequestToServer(r, sid, seq, route, service, args, nbOutputs, new ResponseHandler() {
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    communicatedWithServer();
                    if (rh != null) {
                        rh.processResponse(xe, outputs);
                    }
                }

                public void processError(Throwable se) {
                    // The class must match exactly, so subclasses reach rh as ordinary errors. On
                    // a communication failure rh is not called at all, and recovery is left to the
                    // ping timer.
                    if (se != null && (se.getClass().equals(ExCommunicationFailure.class))) {
                        failedToCommunicateWithServer();
                    } else {
                        if (rh != null) {
                            rh.processError(se);
                        }
                    }
                }
            });
        }
    }

    /*
     * Call the communication failure listeners indicating that the connection
     * has been repaired.
     */
    private static void communicatedWithServer() {
        // Only an outage leads to any work here, so a normal response costs one flag check.
        if (_communicationFailure) {
            _communicationFailure = false;
            /*
             * Stop the connectivity timer if running
             */
            if (_connectivityTimer != null) {
                // The timer is stopped before listeners run, so a listener that fails cannot keep
                // the pings going.
                _connectivityTimer.cancel();
                _connectivityTimer = null;
            }
            /*
             * Inform registered listeners that the connection has been
             * reestablished.
             */
            if (_scls != null) {
                for (ServerConnectivityListener scl : _scls) {
                    scl.connected();
                }
            }
        }
    }

    /*
     * Call the communication failure listeners indicating that the connection
     * has failed, then setup a regular check for the failure to be repaired.
     */
    private static void failedToCommunicateWithServer() {
        // Further failures during an outage are ignored, so only one timer ever runs.
        if (_communicationFailure) {
            return;
        }
        _communicationFailure = true;
        /*
         * Inform the registered listeners
         */
        if (_scls != null) {
            for (ServerConnectivityListener scl : _scls) {
                scl.disconnected();
            }
        }
        /*
         * Start the timer for the regular check.
         */
        _connectivityTimer = new Timer() {
            public void run() {
                /*
                 * A check is a ping (no args). If we manage to ping, then we
                 * are looking good and we will tell the listeners that we've
                 * got through again.
                 */
                RemoteServer.execute("server.ping", new ResponseHandler() {
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        communicatedWithServer();
                    }

                    public void processError(Throwable se) {
                        // Ignore
                    }
                });
            }
        };
        /*
         * Establish the repetitive schedule
         */
        _connectivityTimer.scheduleRepeating(5000);
    }

    /*
     * Returns true if a list of inputs has at least one LocalFile description
     * with a valid path.
     */
    private static boolean haveAnInput(List<LocalFile> inputs) {
        // Entries whose path is null do not count. A list made only of such entries is sent by
        // AJAX, and its inputs are dropped.
        if (inputs == null) {
            return false;
        }
        for (LocalFile f : inputs) {
            if (f.path() != null) {
                return true;
            }
        }
        return false;
    }

    /*
     * Sends an AJAX request to the request's URL, or to the default service
     * URL if there is no request.
     */
    private static ServiceRequest sendAJAXRequestToServer(ServiceRequest r, String sid, int seq, ServerRoute route,
            String service, String args, int nbOutputs, ResponseHandler rh) {
        // A null request uses the default service URL as a same-domain call.
        String url = (r == null ? SVC_URL : r.url());
        boolean crossDomain = (r == null ? false : r.crossDomain());
        return sendAJAXRequestToServer(url, crossDomain, r, sid, seq, route, service, args, nbOutputs, rh);
    }

    /**
     * Sends an AJAX request to the specified URL. The kind of request depends
     * on whether the target is on another domain.
     * 
     * @param url
     *            The URL of the service.
     * @param crossDomain
     *            If true, then the request URL is on another domain from the
     *            host domain.
     * @param r
     *            The (opaque) ServiceRequest object.
     * @param sid
     *            The session Id, or null
     * @param seq
     *            The sequence Id
     * @param route
     *            The route for the request
     * @param service
     *            The name of the service
     * @param args
     *            The service arguments (a String)
     * @param nbOutputs
     *            The desired number of outputs.
     * @param rh
     *            The response handler.
     * @return The service request, or null if the request could not be opened.
     */
    public static ServiceRequest sendAJAXRequestToServer(String url, boolean crossDomain, ServiceRequest r,
            String sid, int seq, ServerRoute route, String service, String args, int nbOutputs, ResponseHandler rh) {
        String request = createRequestXML(sid, seq, route, service, args, nbOutputs);
        /*
         * Form the request, taking heed of same or cross domain request/
         * response nature.
         */
        AjaxRequest ar = AjaxRequestFactory.create(crossDomain);
        // A request object is created when none is given, so a successful send always returns one.
        if (r == null) {
            r = new ServiceRequest(url, crossDomain, route, service, args, null, nbOutputs, rh);
        }
        r.setXHR(ar);
        try {
            ar.open(url);
        } catch (Throwable t) {
            // rh must be non-null here. When open fails, null is returned and nothing is sent.
            rh.processError(t);
            return null;
        }
        ar.send(request, new ServiceHandler(r, rh));
        /*
         * Cache the sequence number so we can relate to the request later.
         */
        r.setSequenceId(seq);
        return r;
    }

    /*
     * Forms the ready-for-service XML <args>
     */
    public static String createRequestXML(String sid, int seq, ServerRoute route, String service, String args,
            int nbOutputs) {
        /*
         * Form the XML request
         */
        String request = "<request>";
        if (sid != null) {
            request += "<service name=\"service.execute\"";
            request += " session=\"" + sid + "\" seq=\"" + seq + "\"";
            if (route != null) {
                // A route with a target adds a target attribute. A route without one adds emode:
                // distributed-first for EXECUTE_DISTRIBUTED_FIRST, and distributed-all for every
                // other mode, EXECUTE_LOCAL included.
                if (route.target() == null) {
                    String emode = (route.executeMode() == ServerRoute.EXECUTE_DISTRIBUTED_FIRST ? "distributed-first"
                            : "distributed-all");
                    request += " emode=\"" + emode + "\"";
                } else {
                    request += " target=\"" + route.target() + "\"";
                }
            }
            request += '>';
            request += "<args>";
            request += "<reply>last</reply>";
        }
        request += "<service name=\"" + service + "\"";
        // The outputs attribute and outputs-via element appear only for a count above 0.
        // outputs-via follows the inner service element: inside args when there is a session, and
        // directly in request when there is not.
        if (nbOutputs > 0) {
            request += " outputs=\"" + nbOutputs + "\"";
        }
        request += '>';
        if (args != null) {
            // With a session the args are placed as raw children of the inner service element.
            // Without a session they are wrapped in an args element.
            if (sid != null) {
                request += args;
            } else {
                request += "<args>" + args + "</args>";
            }
        }
        request += "</service>";
        if (nbOutputs > 0) {
            request += "<outputs-via>session</outputs-via>";
        }
        if (sid != null) {
            request += "</args>";
            request += "</service>";
        }
        request += "</request>";
        return request;
    }

    /**
     * Builds the exception chain recursively from nested cause elements.
     */
    private static RemoteException exception(XmlElement ee) {
        String etype = ee.value("error");
        List<String> scls = ee.values("sclass");
        String message = ee.value("message");
        String stack = ee.value("stack");
        /*
         * Strip any context information from the message.
         */
        if (message != null) {
            // The message is cut at the context marker, so "Bad id\nContext:\nx" becomes "Bad id".
            int idx = message.indexOf("\nContext:\n");
            if (idx != -1) {
                message = message.substring(0, idx);
            }
        }
        /*
         * cause ?
         */
        RemoteException re = null;
        XmlElement ce = ee.element("cause");
        if (ce != null) {
            re = exception(ce);
        }
        XmlElement state = ee.element("state");
        return new RemoteException(etype, scls, message, state, stack, re);
    }

    /*
     * Processes the xml response. An error reply is passed to the handler as
     * an exception, unless the session has become invalid, in which case the
     * logon handler is asked to log on again. Otherwise the result (and any
     * output) is passed to the handler.
     */
    public static void processResponse(XmlElement xe, ServiceRequest r, ResponseHandler rh) {
        // A reply without a type is dropped. The handler is never called and the request is never
        // marked complete.
        String type = xe.value("/response/reply/@type");
        if (type == null) {
            return;
        }
        if (type.equalsIgnoreCase("error")) {
            XmlElement reply = xe.element("/response/reply");
            String sversion = reply.value("server/version");
            String etype = reply.value("error");
            boolean expired = false;
            Throwable exception = null;
            // Error types are compared ignoring case. An authentication failure becomes an
            // ExAuthenticationFailure, and the server's details are not kept.
            if (etype.equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailure")) {
                exception = new ExAuthenticationFailure();
            } else if (etype.equalsIgnoreCase("arc.mf.server.Session$ExSessionInvalid")) {
                expired = true;
            } else if (etype.equalsIgnoreCase("arc.mf.client.ServerClient$ExSessionInvalid")) {
                expired = true;
            } else {
                exception = new ExServiceError(sversion, r.service(), exception(reply));
            }
            // An expired session clears the session state but keeps the person name. The same
            // request then goes to the logon handler, without being marked complete and without rh
            // being called.
            if (expired) {
                /*
                 * The session is no longer valid, so clear the session state.
                 */
                _sid = null;
                _domain = null;
                _user = null;
                _seq = 1;
                /*
                 * The logon handler will do whatever it needs to correct the
                 * situation.
                 */
                _lh.processLogon(r);
            } else {
                r.setComplete();
                if (rh != null) {
                    rh.processError(exception);
                }
            }
        } else {
            XmlElement re = xe.element("/response/reply/result");
            Vector<Output> outputs = null;
            // When outputs were requested, a missing outputs/id reads as -1 and is reported as an
            // error. The output is tied to the session current when the reply arrives.
            if (r.nbOutputs() > 0) {
                long oid;
                try {
                    oid = re.longValue("outputs/id", -1L);
                } catch (Throwable t) {
                    r.setComplete();
                    if (rh != null) {
                        rh.processError(new Exception("Expected output data, but output (id) cannot be retrieve as a long integer: "
                                + re.value("outputs/id")));
                    }
                    return;
                }
                if (oid == -1L) {
                    r.setComplete();
                    if (rh != null) {
                        rh.processError(new Exception("Expected output data, but no data generated."));
                    }
                    return;
                }
                outputs = new Vector<Output>(1);
                outputs.add(new Output(_sid, oid));
            }
            /*
             * Not necessary to pass the <result> around since the response
             * itself is in there.
             */
            XmlElement rre = re.element("response"); // Ok if there is no
            // "response"
            if (rre != null) {
                re = rre;
            }
            // The request is marked complete before the handler runs, on both the success and
            // error paths.
            r.setComplete();
            if (rh != null) {
                rh.processResponse(re, outputs);
            }
        }
    }

    /**
     * Attempts to authenticate using the credentials available to the browser
     * for HTTP authentication. If authenticated, the session is recorded.
     * 
     * @param app
     *            The name of the application
     * @param rh
     *            The response handler
     * @return The service request
     */
    public static ServiceRequest attemptHttpAuthentication(String app, final ResponseHandler rh) {
        final String svc = "http.authentication.attempt";
        XmlStringWriter w = new XmlStringWriter();
        w.add("app", app);
        /*
         * Always clear any prior session, domain and user.
         */
        _sid = null;
        _domain = null;
        _user = null;
        /*
         * Invoke sendRequestToServer so don't pre-add sid
         */
        return sendRequestToServer(null, null, 0, null, "http.authentication.attempt", w.document(), null, 0,
                new ResponseHandler() {
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        final XmlElement passXe = xe;
                        final List<Output> passOutputs = outputs;
                        try {
                            // On success the session, domain and user come from the reply. Unlike
                            // logon, rh gets the original reply xml. rh must be non-null.
                            boolean val = xe.booleanValue("authenticated", false);
                            if (val) {
                                String sid = xe.value("session");
                                setSessionId(sid);
                                _domain = xe.value("domain");
                                _user = xe.value("user");
                                /*
                                 * Inform the agent about the server address. Will be a
                                 * no-op unless we're running in DTI. The agent will allocate
                                 * a dtiSession.
                                 */
                                LocalAgent.sendServerAddressToAgent(true, new ResponseHandler() {
                                    public void processError(Throwable se) {
                                        /*
                                         * - ignore errors
                                         */
                                        rh.processResponse(passXe, passOutputs);
                                    }

                                    public void processResponse(XmlElement xe, List<Output> outputs) {
                                        rh.processResponse(passXe, passOutputs);
                                    }
                                });
                            } else {
                                rh.processResponse(passXe, passOutputs);
                            }
                        } catch (Throwable t) {
                            // A throw while reading the reply is passed to rh as an error.
                            rh.processError(t);
                        }
                    }

                    public void processError(Throwable se) {
                        rh.processError(se);
                    }
                });
    }

    /**
     * Retrieves the HTTP context from the server.
     * 
     * @param rh
     *            The response handler
     * @return The service request
     */
    public static ServiceRequest httpContext(final ResponseHandler rh) {
        final String svc = "http.context";
        // Sent with the current session and sequence 0. The reply and errors go to rh unchanged,
        // so rh must be non-null.
        return sendRequestToServer(null, _sid, 0, null, "http.context", null, null, 0, new ResponseHandler() {
            public void processResponse(XmlElement xe, List<Output> outputs) {
                rh.processResponse(xe, outputs);
            }

            public void processError(Throwable se) {
                rh.processError(se);
            }
        });
    }
}
