/*
 * Starts a data server and an agent from dtiagent.jar in two child JVMs, logs on to the data
 * server once to get a session, then posts agent services in that session and checks the replies
 * by XPath. The ports, the session and the request counter are static and shared by every test, so
 * start() must finish before any test runs, and stop() kills both children afterwards. Task
 * services follow one order: create the task from its own arguments, poll it until it ends, then
 * read or discard it.
 */
package arc.mf.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import arc.mf.client.file.LocalFile;
import arc.mf.client.RemoteServer;
import arc.mf.client.dti.file.DTIDirectory;
import arc.mf.client.dti.file.FileQuery;
import arc.mf.client.dti.file.FileSearchTask;
import arc.mf.client.dti.file.FileStatisticsTask;
import arc.mf.client.dti.task.DTITask;
import arc.mf.client.xml.XmlStringWriter;
import arc.mf.client.xml.XmlWriter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

/**
 * The agent services the library calls, posted to a real agent (the desktop module's dtiagent.jar)
 * as the library posts them: the request from RemoteServer.createRequestXML in the page's session,
 * the arguments written by the library's own tasks and XML writer, and the replies read at the
 * paths the library reads.
 */
public class AgentServicesTest {

    /**
     * Holds the data and agent roots, each child's output file and the files the tests list; JUnit
     * deletes it after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so stop() can kill every child that java() started.
     */
    private static final List<Process> processes = new ArrayList<>();
    private static int agentPort;
    private static int dataPort;
    private static String session;
    /**
     * Each request takes the next number, whether it goes to the data server or the agent, so
     * numbers never repeat within a run.
     */
    private static int seq = 0;

    /**
     * The jar is found at ../desktop/target relative to the basedir property, or to the working
     * directory when that is unset; the child uses the same Java installation as the test.
     */
    private static Process java(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Paths.get(System.getProperty("basedir", "."), "..", "desktop", "target", "dtiagent.jar").toString()));
        cmd.addAll(List.of(args));
        // Output and errors go to a fresh temporary file, not to a pipe the test would have to
        // drain.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        processes.add(p);
        return p;
    }

    @BeforeClass
    public static void start() throws Exception {
        File data = tmp.newFolder("data");
        Files.writeString(data.toPath().resolve("users.xml"), "<users><user domain=\"test\" name=\"alice\" password=\"pw1\"/></users>");
        // Binding port 0 on loopback picks two free ports; both sockets close at the end of the
        // block, before the children are told to listen on them.
        try (ServerSocket a = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
                ServerSocket d = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            agentPort = a.getLocalPort();
            dataPort = d.getLocalPort();
        }
        java("dataserver.DataServer", "-port", String.valueOf(dataPort), "-root", data.getPath());
        java("arc.mf.dti.agent.DTI", "-agent", "-port", String.valueOf(agentPort), "-root", tmp.newFolder("agent").getPath());
        XmlStringWriter w = new XmlStringWriter();
        // These logon arguments are written once; document() only closes what is open, so each
        // retry sends the same text.
        w.add("domain", null, "test");
        w.add("user", null, "alice");
        w.add("password", null, "pw1");
        // The children take time to start, so connection errors are retried every 200 ms for up to
        // 60 seconds; an error reply is an AssertionError and ends start() at once.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                session = value(post("http://127.0.0.1:" + dataPort + "/__mflux_svc__",
                        RemoteServer.createRequestXML(null, seq++, null, "system.logon", w.document(), 0)), "session");
                // The ping fails with an IOException until the agent listens, and the next attempt
                // then logs on again with a new session.
                agent("agent.ping", null);
                break;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stop() {
        processes.forEach(Process::destroyForcibly);
    }

    /**
     * Sends the request as a UTF-8 body and returns response/reply/result, or null when the reply
     * has no result. A reply with an error element becomes an AssertionError carrying the error
     * text.
     */
    private static Node post(String url, String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(request.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            Node reply = node(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in), "response/reply");
            assertNotNull("no reply to " + request, reply);
            if (node(reply, "error") != null) {
                throw new AssertionError("error reply to " + request + ": " + value(reply, "error"));
            }
            return node(reply, "result");
        }
    }

    /** A call to the agent, as LocalAgent.execute sends it in the page's session. */
    private static Node agent(String service, String args) throws Exception {
        // The agent answers at /__svc__, the data server at /__mflux_svc__.
        return post("http://127.0.0.1:" + agentPort + "/__svc__", RemoteServer.createRequestXML(session, seq++, null, service, args, 0));
    }

    /**
     * Context may be a Document or a Node; returns the first match, or null.
     */
    private static Node node(Object context, String path) throws Exception {
        return (Node) XPathFactory.newInstance().newXPath().evaluate(path, context, XPathConstants.NODE);
    }

    private static String value(Node context, String path) throws Exception {
        Node n = node(context, path);
        return n == null ? null : n.getTextContent();
    }

    /**
     * Sorting makes the result independent of the order the agent lists in, so "b.txt, a.txt"
     * reads as [a.txt, b.txt].
     */
    private static List<String> names(Node context, String path) throws Exception {
        org.w3c.dom.NodeList nodes = (org.w3c.dom.NodeList) XPathFactory.newInstance().newXPath().evaluate(path, context, XPathConstants.NODESET);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            names.add(nodes.item(i).getTextContent());
        }
        names.sort(null);
        return names;
    }

    /** The arguments a task writes when it is created (DTITask.create). */
    private static String args(DTITask task) throws Exception {
        XmlStringWriter w = new XmlStringWriter();
        // getDeclaredMethod searches only the task's own class, so createServiceArgs must be
        // declared there.
        Method m = task.getClass().getDeclaredMethod("createServiceArgs", XmlWriter.class);
        m.setAccessible(true);
        m.invoke(task, w);
        return w.document();
    }

    /** A task as the library makes it before creating it on the agent. */
    private static <T> T task(Class<T> c, Object... args) throws Exception {
        // The arguments must match, in number and type, the constructor that takes a DTIDirectory
        // first, or newInstance throws.
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            if (k.getParameterTypes()[0] == DTIDirectory.class) {
                k.setAccessible(true);
                return c.cast(k.newInstance(args));
            }
        }
        throw new NoSuchMethodException(c.getName());
    }

    /** Polls task.describe (the task's state) until the task is done, and discards it if asked. */
    private static Node finished(String id, boolean discard) throws Exception {
        XmlStringWriter w = new XmlStringWriter();
        w.add("id", id);
        w.add("get-data", true);
        w.add("discard-if-complete", discard);
        // Polls up to 100 times, 100 ms apart, about 10 seconds. FAILED and ABORTED end the wait
        // as COMPLETED does, so a failed task comes back and the caller's assertions fail on its
        // contents.
        for (int i = 0; i < 100; i++) {
            Node task = node(agent("task.describe", w.document()), "task");
            if (java.util.List.of("ABORTED", "FAILED", "COMPLETED").contains(value(task, "@state"))) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + id + " still running");
    }

    @Test
    public void routeAndRemoteServiceReachTheServerInThePagesSession() throws Exception {
        XmlStringWriter w = new XmlStringWriter();
        w.add("protocol", "http");
        w.add("host", "127.0.0.1");
        w.add("port", dataPort);
        w.add("check", true);
        // With check true, a route the agent cannot reach is reported as route/error inside the
        // result.
        assertNull(node(agent("route.create", w.document()), "route/error"));
        w = new XmlStringWriter();
        w.add("service", "server.ping");
        assertNotNull(agent("remote.service", w.document()));
    }

    @Test
    public void localFilesAreListedSearchedAndCountedAsTheLibraryAsks() throws Exception {
        // Three files and one directory: a.txt at the top, b.txt and c.dat under sub.
        Path dir = tmp.newFolder("files").toPath();
        Files.writeString(dir.resolve("a.txt"), "a");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/b.txt"), "bb");
        Files.writeString(dir.resolve("sub/c.dat"), "ccc");

        assertNotNull(node(agent("file.root.list", null), "directory"));

        XmlStringWriter w = new XmlStringWriter();
        w.add("path", dir.toString());
        w.add("idx", 0L);
        w.add("size", 100);
        Node listed = node(agent("file.list", w.document()), "task/files");
        // Only the first directory and the first file are read, so the listing must put sub and
        // a.txt first.
        assertEquals("sub a.txt", value(listed, "directory/name") + " " + value(listed, "file/name"));

        // Files only, searched deep, matching *.txt: a.txt and sub/b.txt, not sub/c.dat.
        FileQuery q = new FileQuery();
        q.setFilter(LocalFile.Filter.FILES);
        q.setRange(0, 100);
        q.setDeep(true);
        q.setPattern("*.txt");
        String id = value(agent("file.search", args(task(FileSearchTask.class, new DTIDirectory(dir.toString()), q, true))), "id");
        // Discarding the search task on completion leaves only the statistics task counted below.
        Node found = finished(id, true);
        assertEquals("[a.txt, b.txt]", names(found, "files/file/name").toString());

        id = value(agent("file.statistics", args(task(FileStatisticsTask.class, new DTIDirectory(dir.toString())))), "id");
        Node stats = finished(id, false);
        assertEquals("3 1", value(stats, "nb-files") + " " + value(stats, "nb-directories"));
        // A finished task is counted until it is discarded, and can no longer be aborted.
        w = new XmlStringWriter();
        w.add("id", id);
        String counted = value(agent("task.count", null), "total");
        String aborted = value(agent("task.abort", w.document()), "aborted");
        String discarded = value(agent("task.discard", w.document()), "discarded");
        // Traced: count 1 (statistics task), abort false (already done), discard true, then count
        // 0.
        assertEquals("1 false true 0", counted + " " + aborted + " " + discarded + " " + value(agent("task.count", null), "total"));
    }
}
