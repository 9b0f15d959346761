package arc.mf.host;

import arc.mf.client.dti.DTILiveConnect;
import arc.mf.client.file.FileUtil;
import arc.mf.client.future.AbortableFuture;
import arc.mf.client.future.CompletableFuture;
import arc.mf.client.future.CompletedFuture;
import arc.mf.client.future.DerivativeFuture;
import arc.mf.client.future.Future;
import arc.mf.client.future.FutureAbortListener;
import arc.mf.client.future.FutureResult;
import arc.mf.client.future.FutureResultOrError;
import arc.mf.client.future.SequencedFuture;
import arc.mf.client.log.EventLog;
import arc.mf.client.log.EventLogListener;
import arc.mf.client.script.JavaScript;
import arc.mf.client.script.JavaScriptHandler;
import arc.mf.client.util.BitMask;
import arc.mf.client.util.DateTime;
import arc.mf.client.util.Emitted;
import arc.mf.client.util.EventEmitter;
import arc.mf.client.util.EventListener;
import arc.mf.client.util.Function;
import arc.mf.client.util.Precondition;
import arc.mf.client.util.PreconditionListener;
import arc.mf.client.util.PreconditionSet;
import arc.mf.client.util.StringTokenizer;
import arc.mf.client.util.URL;
import arc.mf.client.xml.XmlDoc;
import arc.mf.client.xml.XmlDocMaker;
import arc.mf.client.xml.XmlDocWriter;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;
import arc.mf.client.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The jobs of the library, each on input made for it and written up as a transcript of what the
 * library answered. The host page runs any of them; the tests compare the transcripts, in the page
 * for the jobs that need a browser and on the JVM for the others.
 */
public class Jobs {

    /**
     * Receives a job's transcript once the job has finished.
     */
    public interface Done {
        void done(String transcript);
    }

    public static void run(String job, Done done) {
        try {
            if ("xml".equals(job)) {
                done.done(xml());
            } else if ("writer".equals(job)) {
                done.done(writer());
            } else if ("futures".equals(job)) {
                done.done(futures());
            } else if ("utilities".equals(job)) {
                done.done(utilities());
            } else if ("liveconnect".equals(job)) {
                done.done(liveConnect());
            } else if ("eventlog".equals(job)) {
                eventLogAndScript(done);
            } else if ("server".equals(job)) {
                ServerJobs.server(done);
            } else if ("form".equals(job)) {
                ServerJobs.form(done);
            } else if ("abort".equals(job)) {
                ServerJobs.abort(done);
            } else if ("plugin".equals(job)) {
                ServerJobs.plugin(done);
            } else if ("connectivity".equals(job)) {
                ServerJobs.connectivity(done);
            } else {
                done.done("unknown job: " + job);
            }
        } catch (Throwable t) {
            done.done("failed: " + t);
        }
    }

    /**
     * Parses a server reply and queries it with XPath: elements, attributes and typed values; then
     * malformed text.
     */
    public static String xml() throws Throwable {
        StringBuilder t = new StringBuilder();
        XmlElement r = XmlDoc.parse("<response><reply type=\"result\"><result>"
                + "<task id=\"7\" ctime=\"1000\"><name>scan</name><total>42</total><deep>true</deep>"
                + "<files><file size=\"10\">a.txt</file><file size=\"20\">b.txt</file></files>"
                + "</task></result></reply></response>");
        line(t, "root", r.name());
        line(t, "reply type", r.value("reply/@type"));
        XmlElement task = r.element("reply/result/task");
        line(t, "absolute path", task.value("/response/reply/@type"));
        line(t, "attributes", task.attributes());
        line(t, "id", task.value("@id"));
        line(t, "ctime", task.longValue("@ctime", -1));
        line(t, "etime", task.longValue("@etime", -1));
        line(t, "total", task.intValue("total"));
        line(t, "deep", task.booleanValue("deep"));
        line(t, "name", task.stringValue("name", "none") + " " + task.stringValue("owner", "none"));
        line(t, "files", task.values("files/file"));
        line(t, "sizes", task.values("files/file/@size"));
        List<XmlElement> big = task.elements("files/file[@size > 15]");
        line(t, "big files", big.size() + " " + big.get(0).value());
        line(t, "descendants", task.element("files").elements().size());
        line(t, "no match", task.element("nothing") + " " + task.value("nothing") + " " + task.elements("nothing"));
        try {
            task.booleanValue("name");
        } catch (Throwable e) {
            line(t, "not a boolean", e.getMessage());
        }
        for (String text : new String[] { "<response><reply></response>", "not xml" }) {
            try {
                line(t, "malformed", XmlDoc.parse(text).name());
            } catch (Throwable e) {
                line(t, "malformed", String.valueOf(e.getMessage()).contains("Failed to parse XML document.") ? "refused" : e.getMessage());
            }
        }
        return t.toString();
    }

    /**
     * The same request arguments written through the XmlWriter base class to a document maker
     * and to a string writer; the maker's document is then serialised by a string writer too.
     */
    public static String writer() {
        StringBuilder t = new StringBuilder();
        XmlDocMaker dm = new XmlDocMaker("request", new String[] { "service", "asset.get", "version", null });
        XmlDocWriter dw = new XmlDocWriter(dm);
        args(dw);
        dw.add("empty");
        XmlStringWriter sw = new XmlStringWriter();
        sw.add(dm.root(), true);
        line(t, "maker", sw.document());

        XmlStringWriter w = new XmlStringWriter();
        w.push("request", new String[] { "service", "asset.get" });
        args(w);
        w.add("empty", (String) null);
        line(t, "string", w.document());

        w.clear();
        w.add("domain", null, "system");
        w.add("service", new String[] { "target", "hub", "route", null }, "asset.get");
        w.push("args");
        w.setValue("bell\u0007 rings", true);
        w.pop();
        w.push("open").push("inner");
        line(t, "cleared", w.document());
        try {
            w.pop();
        } catch (Throwable e) {
            line(t, "pop past root", e.getClass().getName());
        }
        return t.toString();
    }

    private static void args(XmlWriter w) {
        w.push("args", null);
        w.add("id", 7);
        w.add("name", "a < b & \"c\"");
        w.add("deep", true);
        w.push("note", new String[] { "lang", "en" });
        w.setValue("first", false);
        w.appValue(" second");
        w.pop();
        w.pop();
    }

    /**
     * Chains, rendezvous, sequences, errors and abort.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static String futures() {
        final StringBuilder t = new StringBuilder();

        CompletableFuture<Integer> a = new CompletableFuture<Integer>();
        Future<Integer> doubled = a.then(new DerivativeFuture<Integer, Integer>() {
            protected void doFutureWork() throws Throwable {
                setResult(past().result() * 2);
            }
        });
        doubled.then(listener(t, "then"));
        line(t, "before", doubled.hasArrived());
        a.completeWith(21);

        CompletableFuture<String> x = new CompletableFuture<String>();
        CompletableFuture<String> y = new CompletableFuture<String>();
        Future.rendezvous(Arrays.asList(x, y)).thenReturn().then(listener(t, "rendezvous"));
        y.completeWith("y");
        x.completeWith("x");

        CompletableFuture<String> c = new CompletableFuture<String>();
        c.combine(new CompletedFuture<String>("d")).thenReturn().then(listener(t, "combine"));
        c.completeWith("c");

        final List<String> order = new ArrayList<String>();
        final List<Step> steps = Arrays.asList(new Step(order, "one"), new Step(order, "two"));
        Future.sequence(steps).then(new FutureResult<SequencedFuture<String>>() {
            public void result(SequencedFuture<String> r) {
                line(t, "sequence", order + " " + r.sequence().size());
            }
        });
        steps.get(0).arrive();
        steps.get(1).arrive();

        order.clear();
        List<Step> failing = Arrays.asList(new Step(order, "one"), new Step(order, "two"), new Step(order, "three"));
        Future.sequence(failing).then(listener(t, "sequence with error"));
        failing.get(0).arrive();
        failing.get(1).fail("disk full");
        line(t, "ran", order);

        Step bad = new Step(order, "bad");
        bad.then(new DerivativeFuture<String, Integer>() {
            protected void doFutureWork() throws Throwable {
                setResult(past().result().length());
            }
        }).then(listener(t, "error downstream"));
        bad.fail("no such asset");

        Work w = new Work();
        w.then(listener(t, "aborted work"));
        w.abort(new FutureAbortListener() {
            public void aborted(Outcome outcome, Throwable ae) {
                line(t, "abort", outcome);
            }
        });
        line(t, "aborted", w.aborted());
        return t.toString();
    }

    /**
     * A future that runs until it is aborted.
     */
    private static class Work extends AbortableFuture<String> {
        protected void doFutureWork() {
        }

        protected void doAbortFutureWork(FutureAbortListener l) {
            l.aborted(FutureAbortListener.Outcome.ABORTED, null);
        }
    }

    /**
     * A future that records its name when it starts, and arrives or fails when told to.
     */
    private static class Step extends Future<String> {
        private List<String> _order;
        private String _name;

        Step(List<String> order, String name) {
            _order = order;
            _name = name;
        }

        protected void doFutureWork() {
            _order.add(_name);
        }

        void arrive() {
            setResult(_name);
        }

        void fail(String error) {
            setError(new Exception(error));
        }
    }

    private static <T> FutureResultOrError<T> listener(final StringBuilder t, final String label) {
        return new FutureResultOrError<T>() {
            public void result(T r) {
                line(t, label, r);
            }

            public boolean error(Throwable e) {
                line(t, label, "error " + e.getMessage());
                return true;
            }
        };
    }

    /**
     * URL, DateTime, FileUtil, BitMask, StringTokenizer, preconditions and event emitters.
     */
    public static String utilities() throws Throwable {
        final StringBuilder t = new StringBuilder();
        URL u = new URL("https://data.example.org:8443/mflux/execute.mfjp");
        line(t, "url", u.protocol() + " " + u.host() + " " + u.port() + " " + u.path());
        u = new URL("http://localhost");
        line(t, "url", u.protocol() + " " + u.host() + " " + u.port() + " " + u.path());
        for (String bad : new String[] { "localhost", "http://localhost:port/" }) {
            try {
                new URL(bad);
            } catch (URL.ExMalformedURL e) {
                line(t, "bad url", e.getMessage());
            }
        }

        Date d = DateTime.parseServerDate("28-Feb-2024");
        line(t, "date", DateTime.dateTimeAsServerString(d) + ", next " + DateTime.dateAsServerString(DateTime.nextDay(d))
                + ", days " + DateTime.numberOfDaysInMonth(d) + ", leap " + DateTime.isLeapYear(2024) + " " + DateTime.isLeapYear(1900));
        line(t, "months later", DateTime.dateAsServerString(DateTime.dateAfterMonths(DateTime.parseServerDate("15-Nov-2023 10:30:00"), 3)));
        line(t, "duration", DateTime.durationAsString(90061001L) + " " + DateTime.durationAsString(90061001L, true, true));
        try {
            DateTime.parseServerDate("yesterday");
        } catch (Throwable e) {
            line(t, "bad date", e.getMessage());
        }

        line(t, "file", FileUtil.name("/data/scans/a.tar.gz") + " " + FileUtil.nameWithoutExtension("a.tar.gz") + " "
                + FileUtil.extension("a.tar.gz") + " " + FileUtil.extension("README") + " " + FileUtil.parentPath("/data/scans/a.tar.gz"));
        FileUtil.PathAndName pn = FileUtil.pathAndName("C:\\data\\a.txt", '\\');
        line(t, "path and name", pn.path() + " " + pn.name());

        BitMask m = new BitMask(10);
        m.set(3);
        m.setRange(8, 9);
        m.set(20);
        m.unset(8);
        line(t, "bits", m.data().length + " " + m.isSet(3) + m.isSet(8) + m.isSet(9) + m.isSet(20) + m.isSet(64));

        line(t, "tokens", new StringTokenizer("a,,b,", ",").tokens() + " " + new StringTokenizer("x::y", "::", true).tokens());

        PreconditionListener report = new PreconditionListener() {
            public void pass() {
                line(t, "preconditions", "pass");
            }

            public void fail(String reason) {
                line(t, "preconditions", "fail " + reason);
            }
        };
        new PreconditionSet(Arrays.asList(precondition(null), precondition(null)), report).check();
        new PreconditionSet(Arrays.asList(precondition(null), precondition("no licence"), precondition("never asked")), report).check();

        EventEmitter<String> e = new EventEmitter<String>();
        EventListener<String> l = new EventListener<String>() {
            public void onEvent(Emitted<String> event) {
                t.append("event ").append(event.type()).append(' ').append(event.target()).append('\n');
            }
        };
        e.on("changed", l);
        e.trigger("changed", "first");
        e.coalesce(new Function() {
            public void f() {
                e.trigger("changed", "same");
                e.trigger("changed", "same");
            }
        });
        e.suspendEvents();
        e.trigger("changed", "suspended");
        e.resumeEvents();
        e.off("changed", l);
        e.trigger("changed", "after off");
        return t.toString();
    }

    private static Precondition precondition(final String failure) {
        return new Precondition() {
            public void check(PreconditionListener l) {
                if (failure == null) {
                    l.pass();
                } else {
                    l.fail(failure);
                }
            }
        };
    }

    /**
     * Events reported from Java and from JavaScript (through the window.logReport hook) into a log
     * of two, then scripts loaded and evaluated by script/JavaScript: one that reports an event,
     * and one that is not there.
     */
    public static void eventLogAndScript(final Done done) {
        final StringBuilder t = new StringBuilder();
        EventLog.initialize();
        EventLog.enable();
        EventLog.setMaxNbEvents(2);
        EventLog.addListener(new EventLogListener() {
            public void added(EventLog.Event m) {
                line(t, "added", m.application() + " " + m.status() + " " + m.details());
            }

            public void removed(EventLog.Event m) {
                line(t, "removed", m.details());
            }

            public void cleared() {
                line(t, "cleared", EventLog.events().size());
            }
        });
        EventLog.report("host", EventLog.Status.INFORMATION, "one");
        JavaScript.evaluate("logReport('page', 'WARNING', 'two')");
        EventLog.report("host", EventLog.Status.ERROR, "three");
        line(t, "log", EventLog.events().size() + " " + EventLog.events().get(0).details());
        EventLog.clear();
        JavaScript.loadAndEvaluate("reports.js", new JavaScriptHandler() {
            public void loadedJavaScript() {
                line(t, "loaded", EventLog.events().size());
                JavaScript.loadAndEvaluate("missing.js", new JavaScriptHandler() {
                    public void loadedJavaScript() {
                        done.done(t + "loaded missing.js");
                    }

                    public void failedToLoadJavaScript(String message) {
                        done.done(t + "failed: " + message + "\n");
                    }
                });
            }

            public void failedToLoadJavaScript(String message) {
                done.done(t + "failed: " + message + "\n");
            }
        });
    }

    /**
     * The page's globals shared with the applet: the launch path and cookie it reads when it
     * starts, then the readiness and ports it publishes once the agent runs.
     */
    public static String liveConnect() {
        StringBuilder t = new StringBuilder();
        line(t, "agent", DTILiveConnect.isReady() + " " + DTILiveConnect.agentPort() + " " + DTILiveConnect.agentSecurePort());
        DTILiveConnect.setAgentDownloadPath("http://127.0.0.1/dti/dtiagent.jar", "cookie-1");
        line(t, "launch", global("arc_mf_DTI_agent_launch_path") + " " + global("arc_mf_DTI_agent_cookie"));
        agentRuns(8123, 8443);
        line(t, "agent", DTILiveConnect.isReady() + " " + DTILiveConnect.agentPort() + " " + DTILiveConnect.agentSecurePort());
        return t.toString();
    }

    private static native String global(String name) /*-{
        return String($wnd[name]);
    }-*/;

    /** What the applet sets once its agent runs. */
    private static native void agentRuns(int port, int securePort) /*-{
        $wnd.arc_mf_DTI_agent_port = port;
        $wnd.arc_mf_DTI_agent_securePort = securePort;
        $wnd.arc_mf_DTI_agent_ready = true;
    }-*/;

    static void line(StringBuilder t, String label, Object value) {
        t.append(label).append(": ").append(value).append('\n');
    }

}
