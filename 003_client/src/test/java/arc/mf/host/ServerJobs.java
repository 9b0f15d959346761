/*
 * Jobs run in the browser that drive RemoteServer against the data server, each as a chain of
 * callbacks that append "label: value" lines to one StringBuilder and end by passing the text to
 * Jobs.Done. Step gives the chained calls a shared error path, logon opens a session with the data
 * server's user before a job goes on, and get fetches the URLs the library hands out with a plain
 * XMLHttpRequest. Native methods run in the page's JavaScript, one to fake a chosen file and one
 * to carry the plugin's transcript back through the host's Done.
 */
package arc.mf.host;

import arc.mf.client.ExAuthenticationFailure;
import arc.mf.client.ExServiceError;
import arc.mf.client.LogonHandler;
import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServerConnectivityListener;
import arc.mf.client.ServiceAbortHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.ServiceStatusHandler;
import arc.mf.client.ServiceTask;
import arc.mf.client.file.BrowserUploadElement;
import arc.mf.client.file.LocalFile;
import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIApplet;
import arc.mf.client.dti.DTIAppletStatusMonitor;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.transferable.TransferableState;
import arc.mf.client.util.ServerLog;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.user.client.Timer;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;
import com.google.gwt.xhr.client.XMLHttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's jobs against the data server (the stand-in, behind the page's own server), each
 * written up as a transcript.
 */
public class ServerJobs {

    /** Receives the answer to a plain GET. */
    interface Fetched {
        void fetched(int status, String contentType, String text);
    }

    private static void get(String url, final Fetched f) {
        XMLHttpRequest xhr = XMLHttpRequest.create();
        xhr.open("GET", url);
        xhr.setOnReadyStateChange(new ReadyStateChangeHandler() {
            public void onReadyStateChange(XMLHttpRequest x) {
                // Only the final ready state calls back. The handler is cleared first, so f is
                // called once per request and for any status, including errors.
                if (x.getReadyState() == XMLHttpRequest.DONE) {
                    x.clearOnReadyStateChange();
                    f.fetched(x.getStatus(), x.getResponseHeader("Content-Type"), x.getResponseText());
                }
            }
        });
        xhr.send();
    }

    /** A response handler for the next step; an error ends the job with it. */
    private abstract static class Step implements ResponseHandler {
        final StringBuilder t;
        final Jobs.Done done;

        Step(StringBuilder t, Jobs.Done done) {
            this.t = t;
            this.done = done;
        }

        public void processError(Throwable e) {
            Jobs.line(t, "failed", e);
            done.done(t.toString());
        }
    }

    private static void logon(final StringBuilder t, final Jobs.Done done, final Runnable next) {
        // These are the one user in the data server's users file; a failed logon ends the job
        // through Step, and success runs next.
        RemoteServer.logon("test", "alice", "pw1", new Step(t, done) {
            public void processResponse(XmlElement xe, List<Output> outputs) {
                next.run();
            }
        });
    }

    /**
     * Log on (with a wrong password first), services and their errors, the server's log, the HTTP
     * context, a session that ends on the server, log off, HTTP authentication.
     */
    public static void server(final Jobs.Done done) {
        final StringBuilder t = new StringBuilder();
        // The handler is set first so that a later call that finds its session gone logs on again
        // and then reruns the same request through sr.execute.
        RemoteServer.setLogonHandler(new LogonHandler() {
            public void processLogon(final ServiceRequest sr) {
                Jobs.line(t, "logon asked for", sr.service());
                logon(t, done, new Runnable() {
                    public void run() {
                        sr.execute();
                    }
                });
            }
        });
        // This logon is expected to fail. If it succeeds, the job ends at once with "accepted",
        // and the chain below never runs.
        RemoteServer.logon("test", "alice", "wrong", new ResponseHandler() {
            public void processResponse(XmlElement xe, List<Output> outputs) {
                Jobs.line(t, "wrong password", "accepted");
                done.done(t.toString());
            }

            public void processError(Throwable e) {
                // Only ExAuthenticationFailure is written by name; any other error is written as
                // itself.
                Jobs.line(t, "wrong password", e instanceof ExAuthenticationFailure ? "ExAuthenticationFailure" : e);
                logon(t, done, new Runnable() {
                    public void run() {
                        Jobs.line(t, "session", RemoteServer.haveSession() + " " + RemoteServer.user());
                        services(t, done);
                    }
                });
            }
        });
    }

    private static void services(final StringBuilder t, final Jobs.Done done) {
        RemoteServer.execute("server.ping", new Step(t, done) {
            public void processResponse(XmlElement xe, List<Output> outputs) {
                Jobs.line(t, "ping", xe.name());
                // This call is expected to fail; an answer ends the job with "answered".
                RemoteServer.execute("no.such.service", new Step(t, done) {
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        Jobs.line(t, "unknown service", "answered");
                        done.done(t.toString());
                    }

                    public void processError(Throwable e) {
                        // The type of the service error is written, which the expected transcript
                        // shows as a class name.
                        Jobs.line(t, "unknown service", e instanceof ExServiceError ? ((ExServiceError) e).type() : e);
                        // PageTest later looks for this entry in the data server's log, tagged
                        // with the session's domain and user.
                        ServerLog.log("host", ServerLog.Level.INFO, "hello from the page");
                        RemoteServer.httpContext(new Step(t, done) {
                            public void processResponse(XmlElement xe, List<Output> outputs) {
                                Jobs.line(t, "context", xe.value("domain") + ":" + xe.value("user"));
                                expiry(t, done);
                            }
                        });
                    }
                });
            }
        });
    }

    private static void expiry(final StringBuilder t, final Jobs.Done done) {
        // The session ends on the server; the next call finds it invalid and asks for a logon.
        RemoteServer.execute("system.logoff", new Step(t, done) {
            public void processResponse(XmlElement xe, List<Output> outputs) {
                RemoteServer.execute("server.ping", new Step(t, done) {
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        Jobs.line(t, "ping after logon again", xe.name());
                        // After logoff, haveSession is expected to be false.
                        RemoteServer.logoff(null);
                        Jobs.line(t, "logged off", RemoteServer.haveSession());
                        RemoteServer.attemptHttpAuthentication("host", new Step(t, done) {
                            public void processResponse(XmlElement xe, List<Output> outputs) {
                                Jobs.line(t, "http authentication", xe.value("authenticated"));
                                done.done(t.toString());
                            }
                        });
                    }
                });
            }
        });
    }

    /** A file input holding a file made here, as if the user had chosen it. */
    private static native InputElement fileInput(String name, String text) /*-{
        var input = $doc.createElement("input");
        input.type = "file";
        input.name = "file";
        var dt = new DataTransfer();
        dt.items.add(new File([ text ], name, { type : "text/plain" }));
        input.files = dt.files;
        $doc.body.appendChild(input);
        return input;
    }-*/;

    /**
     * A file sent by form as an asset's content; that content back as a service's output, through
     * the content URL, and its icon.
     */
    public static void form(final Jobs.Done done) {
        final StringBuilder t = new StringBuilder();
        logon(t, done, new Runnable() {
            public void run() {
                List<LocalFile> inputs = new ArrayList<LocalFile>();
                // The input is built by fileInput, so the upload needs no user action.
                inputs.add(new BrowserUploadElement(fileInput("hello.txt", "hello form"), null));
                // The inputs list sends the file as the new asset's content, and the response
                // carries the new asset's id.
                RemoteServer.execute("asset.create", "<namespace>/form</namespace><name>hello.txt</name>", inputs,
                        new Step(t, done) {
                            public void processResponse(XmlElement xe, List<Output> outputs) {
                                final long id = Long.parseLong(xe.value("id"));
                                // The response's first output holds a URL, which is read with a
                                // plain GET so that the content text can be compared.
                                RemoteServer.execute("asset.content.get", "<id>" + id + "</id>", 1, new Step(t, done) {
                                    public void processResponse(XmlElement xe, List<Output> outputs) {
                                        get(outputs.get(0).url(), new Fetched() {
                                            public void fetched(int status, String type, String text) {
                                                Jobs.line(t, "output", text);
                                                content(t, done, id);
                                            }
                                        });
                                    }
                                });
                            }
                        });
            }
        });
    }

    private static void content(final StringBuilder t, final Jobs.Done done, final long id) {
        get(RemoteServer.contentUrl(id, 1), new Fetched() {
            public void fetched(int status, String type, String text) {
                Jobs.line(t, "content", text);
                get(RemoteServer.iconUrl(id, 1, 16), new Fetched() {
                    public void fetched(int status, String type, String text) {
                        // Only the status and content type are written, because the icon body is
                        // binary.
                        Jobs.line(t, "icon", status + " " + type);
                        done.done(t.toString());
                    }
                });
            }
        });
    }

    /** A long call's status while it runs, then its abort. */
    public static void abort(final Jobs.Done done) {
        final StringBuilder t = new StringBuilder();
        logon(t, done, new Runnable() {
            public void run() {
                // The server's asset 1 is 2 GB, so archiving it takes a while.
                final ServiceRequest sr = RemoteServer.execute("asset.archive.create",
                        "<where>id=1</where><format>zip</format><clevel>9</clevel>", 1, new Step(t, done) {
                            public void processResponse(XmlElement xe, List<Output> outputs) {
                                // The abort is expected to come first; an answer here adds a line
                                // that the expected transcript does not have.
                                Jobs.line(t, "archive", "answered");
                            }
                        });
                // The 500 ms delay lets the archive call get under way on the server before its
                // status is asked for.
                new Timer() {
                    public void run() {
                        sr.status(new ServiceStatusHandler() {
                            public void status(ServiceTask st) {
                                // A non-null task means the server reports the call as running.
                                Jobs.line(t, "running", st != null);
                                sr.abort(new ServiceAbortHandler() {
                                    public void abort(Outcome outcome, Throwable cause) {
                                        Jobs.line(t, "abort", outcome);
                                        Jobs.line(t, "aborted", sr.aborted());
                                        // The job ends from the abort callback, not from the
                                        // archive's response handler.
                                        done.done(t.toString());
                                    }
                                });
                            }
                        });
                    }
                }.schedule(500);
            }
        });
    }

    /** The server unreachable for a while: the listeners told it is lost, and found again. */
    public static void connectivity(final Jobs.Done done) {
        final StringBuilder t = new StringBuilder();
        logon(t, done, new Runnable() {
            public void run() {
                // The listener is added before the outage starts, so it can hear the loss.
                RemoteServer.addConnectivityListener(new ServerConnectivityListener() {
                    public void disconnected() {
                        Jobs.line(t, "connectivity", "lost");
                        get("/outage?off", new Fetched() {
                            public void fetched(int status, String type, String text) {
                            }
                        });
                    }

                    public void connected() {
                        Jobs.line(t, "connectivity", "regained");
                        done.done(t.toString());
                    }
                });
                get("/outage?on", new Fetched() {
                    public void fetched(int status, String type, String text) {
                        RemoteServer.execute("server.ping", new Step(t, done) {
                            public void processResponse(XmlElement xe, List<Output> outputs) {
                                Jobs.line(t, "ping in the outage", "answered");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The page's second module, a plugin: loaded once this one has logged on, then launched with a
     * job's state; the plugin's transcript follows this one's.
     */
    public static void plugin(final Jobs.Done done) {
        final StringBuilder t = new StringBuilder();
        // A handler that does nothing: in this job, a request that needs a logon is never rerun.
        RemoteServer.setLogonHandler(new LogonHandler() {
            public void processLogon(ServiceRequest logonRequest) {
            }
        });
        // DTI is checked once before install and again, in the plugin's lines, after it.
        Jobs.line(t, "dti enabled", DTI.enabled());
        DTI.install(new DTIAppletStatusMonitor() {
            public void appletIsReady(DTIApplet a) {
            }

            // Only a load failure is written; the expected transcript shows that Java is not
            // available.
            public void appletFailedToLoad(DTIApplet a, String msg) {
                Jobs.line(t, "dti install", msg);
            }

            public void agentIsReady(DTIApplet a, int portN, int securePortN) {
            }

            public boolean agentIsNotReady(DTIApplet a) {
                return false;
            }

            public boolean appletIsNotReady(DTIApplet a) {
                return false;
            }

            public void agentFailedToStart(DTIApplet a, String msg) {
            }
        });
        logon(t, done, new Runnable() {
            public void run() {
                // The plugin's loader is put into the top window.
                ScriptInjector.fromUrl("plugin/plugin.nocache.js").setWindow(ScriptInjector.TOP_WINDOW).inject();
                // Polls every 100 ms until the plugin has registered. cancel comes before launch,
                // so the plugin is launched once.
                new Timer() {
                    public void run() {
                        Plugin p = Plugin.plugin("plugin");
                        if (p != null) {
                            cancel();
                            TransferableState s = new TransferableState("arc.mf.plugin.job");
                            // Slot 0 passes the host's session on, and the plugin reports that it
                            // runs in the host's session.
                            s.set(0, RemoteServer.sessionId());
                            // The host's lines are copied now, so anything appended to t after
                            // this is not part of the final transcript.
                            s.set(1, transcriptFn(t.toString(), done));
                            p.launch(s.jso());
                        }
                    }
                }.scheduleRepeating(100);
            }
        });
    }

    /**
     * Returns a JavaScript function that calls done with the host's lines followed by the plugin's
     * transcript, so a single Done gets both.
     */
    private static native JavaScriptObject transcriptFn(String host, Jobs.Done done) /*-{
        return function(transcript) {
            done.@arc.mf.host.Jobs.Done::done(Ljava/lang/String;)(host + transcript);
        };
    }-*/;
}
