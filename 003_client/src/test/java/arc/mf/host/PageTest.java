/*
 * Serves the GWT-compiled host page from a loopback HttpServer, starts the data server as a child
 * JVM on a temporary root, and runs each browser job by loading the page in headless Chromium and
 * waiting for the transcript the page posts back. Every request goes through handle: service paths
 * are forwarded to the data server unless an outage is switched on, /result feeds a per-job queue
 * that run polls, and anything else is read as a file under WAR. The servers start once before the
 * tests and stop after all of them, so the outage flag, the result queues and the abort counter
 * are shared by every test.
 */
package arc.mf.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that need a browser, run in the host page: the module compiled by GWT into
 * target/host-war is served from localhost and loaded in headless Chromium, and the page posts the
 * job's transcript back to /result. The server's paths (/__mflux_svc__, /mflux/) are passed on to
 * the stand-in data server (stubs/dataserver, from the desktop module's dtiagent.jar), unless the
 * page has asked for an outage (/outage?on).
 */
public class PageTest {

    /**
     * Resolved against the basedir system property, or against the working directory when that
     * property is unset.
     */
    private static final Path WAR = Paths.get(System.getProperty("basedir", "."), "target", "host-war").toAbsolutePath();

    private static HttpServer _server;

    /**
     * One queue per job name, created by whichever side comes first: the handler posting a
     * transcript or run waiting for it.
     */
    private static final Map<String, BlockingQueue<String>> _results = new ConcurrentHashMap<>();

    private static Process _dataServer;
    private static int _dataPort;
    private static Path _dataRoot;
    /**
     * Written and read by the server's pool threads, so it is volatile.
     */
    private static volatile boolean _outage = false;
    /**
     * Counts forwarded POST bodies that name the task-abort service; the plugin test compares it
     * before and after its run.
     */
    private static final java.util.concurrent.atomic.AtomicInteger _taskAborts = new java.util.concurrent.atomic.AtomicInteger();

    @BeforeClass
    public static void serve() throws IOException {
        // The data server's users, and an asset of 2 GB of zeros (a sparse file) that takes a while to archive.
        _dataRoot = Files.createTempDirectory("dataserver");
        Files.writeString(_dataRoot.resolve("users.xml"), "<users><user domain=\"test\" name=\"alice\" password=\"pw1\"/></users>");
        Path big = Files.createDirectories(_dataRoot.resolve("assets/1"));
        Files.writeString(big.resolve("asset.xml"), "<asset id=\"1\" version=\"1\"><name>big</name><namespace>/big</namespace>"
                + "<type>application/octet-stream</type><stime>1</stime><content id=\"1\"><type>application/octet-stream</type>"
                + "<size>2147483648</size></content></asset>");
        try (java.io.RandomAccessFile content = new java.io.RandomAccessFile(big.resolve("content").toFile(), "rw")) {
            content.setLength(2147483648L);
        }
        Path jar = Paths.get(System.getProperty("basedir", "."), "..", "desktop", "target", "dtiagent.jar");
        // Starts the data server with the same JVM that runs the tests; port 0 lets it choose a
        // free port.
        _dataServer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                jar.toString(), "dataserver.DataServer", "-port", "0", "-root", _dataRoot.toString()).redirectErrorStream(true).start();
        String first = new java.io.BufferedReader(new java.io.InputStreamReader(_dataServer.getInputStream())).readLine();
        _dataPort = Integer.parseInt(first.replaceAll(".*127\\.0\\.0\\.1:(\\d+)/.*", "$1"));

        // Port 0 picks a free loopback port, and a backlog of 0 leaves the queue length to the
        // system.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path goes to handle, which sorts the requests out itself.
        _server.createContext("/", PageTest::handle);
        // A long call to the data server must not hold up the page's other requests.
        _server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        _server.start();
    }

    @AfterClass
    public static void stop() throws IOException {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        _server.stop(0);
        _dataServer.destroyForcibly();
        // Reverse order deletes each file before its directory, because File.delete only removes
        // empty directories.
        try (Stream<Path> files = Files.walk(_dataRoot)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Passes a request on to the data server, and its answer back. */
    private static void forward(HttpExchange ex) throws IOException {
        // The path and query are kept as they are and put after the data server's address.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + _dataPort
                + ex.getRequestURI()).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        // Only these three headers are copied; the request carries no other header on to the data
        // server.
        for (String h : new String[] { "Content-Type", "Authorization", "User-Agent" }) {
            if (ex.getRequestHeaders().getFirst(h) != null) {
                c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
            }
        }
        if (ex.getRequestMethod().equals("POST")) {
            c.setDoOutput(true);
            // The body is read whole before it is written on, so that it can be checked for an
            // abort request.
            byte[] request = ex.getRequestBody().readAllBytes();
            if (new String(request, StandardCharsets.UTF_8).contains("system.session.task.abort")) {
                _taskAborts.incrementAndGet();
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(request);
            }
        }
        // getResponseCode sends the request and waits for the answer.
        int status = c.getResponseCode();
        byte[] body;
        // For a status of 400 or more, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead; it can be null, and then the body is empty.
        try (java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            body = in == null ? new byte[0] : in.readAllBytes();
        }
        if (c.getContentType() != null) {
            ex.getResponseHeaders().set("Content-Type", c.getContentType());
        }
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of any
        // length, so an empty answer must pass -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        // In an outage, /mflux/ paths fall through to the file lookup below; only the service path
        // gets the outage text.
        if ((path.startsWith("/__mflux_svc__") || path.startsWith("/mflux/")) && !_outage) {
            forward(ex);
            return;
        }
        if (path.startsWith("/__mflux_svc__")) {
            // In an outage the server's path answers, but not with the server's XML.
            body = "outage".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
        } else if (path.equals("/outage")) {
            // Only the query "on" starts an outage; "off", any other query or none ends it.
            _outage = "on".equals(ex.getRequestURI().getQuery());
            body = new byte[0];
        } else if (path.equals("/result")) {
            // The job name is the query without "job="; for example, "job=xml" gives "xml".
            String job = ex.getRequestURI().getQuery().replace("job=", "");
            results(job).add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = new byte[0];
        } else {
            // The leading slash is dropped so that the path resolves under WAR. After normalize,
            // the startsWith check turns a path that climbs out with ".." into a 404.
            Path f = WAR.resolve(path.substring(1)).normalize();
            if (f.startsWith(WAR) && Files.isRegularFile(f)) {
                body = Files.readAllBytes(f);
                // Files that do not end in .html are all sent as JavaScript.
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "application/javascript");
            } else {
                status = 404;
                body = "Not Found".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static BlockingQueue<String> results(String job) {
        // computeIfAbsent makes the poster and the waiter get the same queue whichever arrives
        // first.
        return _results.computeIfAbsent(job, j -> new LinkedBlockingQueue<>());
    }

    /**
     * Loads the page for the job in a fresh Chromium profile and waits for its transcript.
     */
    private static String run(String job) throws Exception {
        // A new profile for each run keeps the jobs from sharing browser state.
        Path profile = Files.createTempDirectory("chromium");
        String url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/host.html?job=" + job;
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile, url).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Chromium's own temporary files go into the profile too, which is removed afterwards.
        pb.environment().put("TMPDIR", profile.toString());
        Process p = pb.start();
        try {
            // poll returns null after 60 seconds, and the assertion then fails with the job's
            // name.
            String transcript = results(job).poll(60, TimeUnit.SECONDS);
            assertNotNull("no transcript from the page for job " + job, transcript);
            return transcript;
        } finally {
            // The process and its descendants are collected before any of them is destroyed,
            // because the children are hard to find once their parent has gone.
            List<ProcessHandle> chromium = Stream.concat(Stream.of(p.toHandle()), p.descendants()).collect(Collectors.toList());
            chromium.forEach(ProcessHandle::destroy);
            // The profile is deleted only after every process has exited, or after get throws when
            // 10 seconds pass.
            CompletableFuture.allOf(chromium.stream().map(ProcessHandle::onExit).toArray(CompletableFuture[]::new)).get(10, TimeUnit.SECONDS);
            try (Stream<Path> files = Files.walk(profile)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void xml() throws Exception {
        assertEquals("""
                root: response
                reply type: result
                absolute path: result
                attributes: [-id "7", -ctime "1000"]
                id: 7
                ctime: 1000
                etime: -1
                total: 42
                deep: true
                name: scan none
                files: [a.txt, b.txt]
                sizes: [10, 20]
                big files: 1 b.txt
                descendants: 2
                no match: null null null
                not a boolean: The value at name is not a boolean: scan
                malformed: refused
                malformed: refused
                """, run("xml"));
    }

    @Test
    public void utilities() throws Exception {
        // In the text block, the doubled backslash stands for one, so the page must write
        // "C:\data".
        assertEquals("""
                url: https data.example.org 8443 /mflux/execute.mfjp
                url: http localhost -1 null
                bad url: Invalid URL: localhost
                bad url: Invalid URL: http://localhost:port/
                date: 28-Feb-2024 00:00:00, next 29-Feb-2024, days 29, leap true false
                months later: 15-Feb-2024
                duration: 25:01:01 1:01:01:01.1
                bad date: Unparseable date: 'yesterday'
                file: a.tar.gz a.tar gz null /data/scans
                path and name: C:\\data a.txt
                bits: 3 truefalsetruetruefalse
                tokens: [a, , b] [x, ::, y]
                preconditions: pass
                preconditions: fail no licence
                event changed first
                event changed same
                """, run("utilities"));
    }

    @Test
    public void theAppletsPageGlobals() throws Exception {
        // The job is named liveconnect; the method name does not match it.
        assertEquals("""
                agent: false 0 0
                launch: http://127.0.0.1/dti/dtiagent.jar cookie-1
                agent: true 8123 8443
                """, run("liveconnect"));
    }

    @Test
    public void eventLogAndScript() throws Exception {
        assertEquals("""
                added: host INFORMATION one
                added: page WARNING two
                removed: one
                added: host ERROR three
                log: 2 two
                cleared: 0
                added: script INFORMATION from reports.js
                loaded: 1
                failed: Communication error: (code=404) Not Found
                """, run("eventlog"));
    }

    @Test
    public void serverSessionsServicesAndErrors() throws Exception {
        assertEquals("""
                wrong password: ExAuthenticationFailure
                session: true alice
                ping: response
                unknown service: arc.mf.server.Services$ExServiceNotFound
                context: test:alice
                logon asked for: server.ping
                ping after logon again: response
                logged off: false
                http authentication: false
                """, run("server"));
        Path log = _dataRoot.resolve("logs/server.log");
        // The data server's log file can appear after the transcript comes back, so the test waits
        // up to 5 seconds (50 × 100 ms) for it.
        for (int i = 0; i < 50 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains("host info test:alice: hello from the page"));
    }

    @Test
    public void formUploadOutputsAndContent() throws Exception {
        assertEquals("""
                output: hello form
                content: hello form
                icon: 200 image/png
                """, run("form"));
    }

    @Test
    public void aRunningCallIsDescribedAndAborted() throws Exception {
        assertEquals("""
                running: true
                abort: ABORTED
                aborted: true
                """, run("abort"));
    }

    @Test
    public void connectivityListenersHearOfAnOutage() throws Exception {
        assertEquals("""
                connectivity: lost
                connectivity: regained
                """, run("connectivity"));
    }

    @Test
    public void aPluginModuleRunsThroughTheStandAloneOne() throws Exception {
        // Other tests can also send abort calls, so only the change from this count is checked.
        int aborts = _taskAborts.get();
        assertEquals("""
                dti enabled: false
                dti install: Java is not available
                plugin: true plugin 0
                session of the host: true
                dti enabled: false null
                ping: response
                unknown service: Service not found: no.such.service
                aborted: true
                abort: ABORTED
                """, run("plugin"));
        // The forwarded abort can arrive after the transcript, so the test polls up to 5 seconds
        // for the count to change.
        for (int i = 0; i < 50 && _taskAborts.get() == aborts; i++) {
            Thread.sleep(100);
        }
        // The check is for exactly one more abort, so a second abort request during this run also
        // fails it.
        assertEquals("the host asked the server to abort the plugin's call", aborts + 1, _taskAborts.get());
    }
}
