package arc.mf.plugin;

import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceAbortHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.dti.DTI;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.plugin.PluginEntryPoint;
import arc.mf.client.transferable.TransferableObject;
import arc.mf.client.transferable.TransferableObjectFactory;
import arc.mf.client.transferable.TransferableObjectRegistry;
import arc.mf.client.transferable.TransferableState;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Timer;

import java.util.List;

/**
 * The plugin module of the host page: registers itself in the shared plugin list and, when the
 * host launches it with a job's state, runs the job through the host's RemoteServer and DTI.
 */
public class PluginJobs implements EntryPoint, PluginEntryPoint {

    public void onModuleLoad() {
        TransferableObjectRegistry.declare(Job.TYPE, new TransferableObjectFactory() {
            public TransferableObject create(TransferableState s) {
                return new Job(s);
            }
        });
        try {
            Plugin.loaded(this);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public JavaScriptObject launch(JavaScriptObject ctx) {
        ((Job) new TransferableState(ctx).object()).run();
        return null;
    }

    /**
     * The job handed over by the host: its session id (key 0) and the function that takes the
     * transcript (key 1).
     */
    static class Job implements TransferableObject {

        static final String TYPE = "arc.mf.plugin.job";

        private final TransferableState _s;
        private final StringBuilder _t = new StringBuilder();

        Job(TransferableState s) {
            _s = s;
        }

        public String transferableObjectType() {
            return TYPE;
        }

        public TransferableState transferableState() {
            return _s;
        }

        private void line(String label, Object value) {
            _t.append(label).append(": ").append(value).append('\n');
        }

        private void done() {
            done(_s.javaScriptObjectValue(1), _t.toString());
        }

        private static native void done(JavaScriptObject fn, String transcript) /*-{
            fn(transcript);
        }-*/;

        void run() {
            line("plugin", Plugin.isPluginEnvironment() + " " + Plugin.plugin().moduleName() + " " + Plugin.plugin().id());
            line("session of the host", RemoteServer.sessionId().equals(_s.stringValue(0)));
            line("dti enabled", DTI.enabled() + " " + DTI.serviceURL());
            RemoteServer.execute("server.ping", new Step() {
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    line("ping", xe.name());
                    RemoteServer.execute("no.such.service", new Step() {
                        public void processResponse(XmlElement xe, List<Output> outputs) {
                            line("unknown service", "answered");
                            done();
                        }

                        public void processError(Throwable e) {
                            line("unknown service", e.getMessage());
                            abort();
                        }
                    });
                }
            });
        }

        /** A call that takes a while, aborted through the host, which tells the plugin the outcome. */
        private void abort() {
            final ServiceRequest sr = RemoteServer.execute("asset.archive.create",
                    "<where>id=1</where><format>zip</format><clevel>9</clevel>", 1, new Step() {
                        public void processResponse(XmlElement xe, List<Output> outputs) {
                            line("archive", "answered");
                        }
                    });
            new Timer() {
                public void run() {
                    sr.abort(new ServiceAbortHandler() {
                        public void abort(Outcome outcome, Throwable cause) {
                            line("abort", outcome);
                            done();
                        }
                    });
                    line("aborted", sr.aborted());
                }
            }.schedule(500);
        }

        private abstract class Step implements ResponseHandler {
            public void processError(Throwable e) {
                line("failed", e);
                done();
            }
        }
    }
}
