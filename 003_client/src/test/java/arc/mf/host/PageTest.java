package arc.mf.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
 * job's transcript back to /result.
 */
public class PageTest {

    private static final Path WAR = Paths.get(System.getProperty("basedir", "."), "target", "host-war").toAbsolutePath();

    private static HttpServer _server;

    private static final Map<String, BlockingQueue<String>> _results = new ConcurrentHashMap<>();

    @BeforeClass
    public static void serve() throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", PageTest::handle);
        _server.start();
    }

    @AfterClass
    public static void stop() {
        _server.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/result")) {
            String job = ex.getRequestURI().getQuery().replace("job=", "");
            results(job).add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = new byte[0];
        } else {
            Path f = WAR.resolve(path.substring(1)).normalize();
            if (f.startsWith(WAR) && Files.isRegularFile(f)) {
                body = Files.readAllBytes(f);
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
        return _results.computeIfAbsent(job, j -> new LinkedBlockingQueue<>());
    }

    /**
     * Loads the page for the job in a fresh Chromium profile and waits for its transcript.
     */
    private static String run(String job) throws Exception {
        Path profile = Files.createTempDirectory("chromium");
        String url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/host.html?job=" + job;
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile, url).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Chromium's own temporary files go into the profile too, which is removed afterwards.
        pb.environment().put("TMPDIR", profile.toString());
        Process p = pb.start();
        try {
            String transcript = results(job).poll(60, TimeUnit.SECONDS);
            assertNotNull("no transcript from the page for job " + job, transcript);
            return transcript;
        } finally {
            List<ProcessHandle> chromium = Stream.concat(Stream.of(p.toHandle()), p.descendants()).collect(Collectors.toList());
            chromium.forEach(ProcessHandle::destroy);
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

}
