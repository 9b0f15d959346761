package arc.mf.dti.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arc.xml.XmlDoc;
import archive.AgentMonitor;
import archive.ConfigReader;
import archive.VersionInfo;
import archive.XmlElement;
import dataserver.DataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent as it runs: DTI started in its own JVM on a free localhost port with a temporary
 * -root, in agent mode with -ssl, and in supervisor mode; its routes lead to the stand-in data
 * server.
 */
public class AgentTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final List<Process> processes = new ArrayList<>();
    private static File root;
    private static int port;
    private static AgentMonitor monitor;
    private static DataServer server;

    @BeforeClass
    public static void startAgent() throws Exception {
        root = tmp.newFolder("root");
        port = freePort();
        dti(root, "-Ddti.origins=http://page.example", "-agent", "-port", String.valueOf(port), "-ssl");
        awaitUp(svc());
        monitor = new ConfigReader(new File(root, ".rendezvous")).readMonitor();

        File serverRoot = tmp.newFolder("server");
        Files.write(new File(serverRoot, "users.xml").toPath(),
                "<users><user domain=\"test\" name=\"alice\" password=\"pw1\"/></users>".getBytes());
        server = new DataServer(0, serverRoot);

        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> true);
    }

    @AfterClass
    public static void stopAll() {
        server.stop();
        for (Process p : processes) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static Process dti(File base, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(DTI.class.getName());
        for (String a : args) {
            // System properties go to the JVM, before the main class.
            if (a.startsWith("-D")) {
                cmd.add(1, a);
            } else {
                cmd.add(a);
            }
        }
        cmd.add("-root");
        cmd.add(base.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(base.getParentFile(), base.getName() + ".out")).start();
        processes.add(p);
        return p;
    }

    private static String svc() {
        return "http://127.0.0.1:" + port + "/__svc__";
    }

    private static XmlElement call(String url, String service, String args) throws Exception {
        return post(url, "<request><service name=\"" + service + "\">" + args + "</service></request>");
    }

    /** A call as the logged-on web client makes it: in service.execute, with its session. */
    private static XmlElement callInSession(String session, String service, String args) throws Exception {
        return post(svc(), "<request><service name=\"service.execute\" session=\"" + session
                + "\"><args><service name=\"" + service + "\">" + args + "</service></args></service></request>");
    }

    /** Posts a request document and returns the reply element of the response. */
    private static XmlElement post(String url, String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        try (OutputStream o = c.getOutputStream()) {
            o.write(request.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new XmlDoc().parse(body).findElement("reply");
        }
    }

    /** Polls agent.ping until the agent answers. */
    private static void awaitUp(String url) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                call(url, "agent.ping", "");
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void publishesItsPortsAndLogsUnderItsRoot() {
        assertEquals(port, monitor.getPort());
        assertTrue(monitor.getSslPort() > 0);
        assertTrue(new File(root, "logs/agent.log").isFile());
    }

    @Test
    public void agentCommandsAnswerOverHttpAndTls() throws Exception {
        XmlElement version = call(svc(), "agent.version", "");
        assertEquals("result", version.selectValue("@type"));
        assertEquals(VersionInfo.getVersion(), version.selectValue("result/version"));

        XmlElement ping = call("https://127.0.0.1:" + monitor.getSslPort() + "/__svc__", "agent.ping", "");
        assertEquals("result", ping.selectValue("@type"));
    }

    @Test
    public void tlsServesTheKeyStoreThatTheSettingsNameWithItsPassword() throws Exception {
        File keyStore = new File(tmp.getRoot(), "other.jks");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", "other-pw",
                "-keypass", "other-pw", "-alias", "dti", "-keyalg", "RSA", "-dname", "CN=localhost")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "keytool.out")).start();
        assertEquals(0, keytool.waitFor());
        File otherRoot = tmp.newFolder("other-keystore");
        int otherPort = freePort();
        dti(otherRoot, "-Ddti.keystore=" + keyStore, "-Ddti.keystore.password=other-pw", "-agent", "-port",
                String.valueOf(otherPort), "-ssl");
        awaitUp("http://127.0.0.1:" + otherPort + "/__svc__");
        int sslPort = new ConfigReader(new File(otherRoot, ".rendezvous")).readMonitor().getSslPort();
        assertEquals("result", call("https://127.0.0.1:" + sslPort + "/__svc__", "agent.ping", "").selectValue("@type"));
    }

    @Test
    public void onlyPagesOfTheListedOriginsMayCallTheAgent() throws Exception {
        java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
        for (String origin : new String[] { "http://page.example", "http://elsewhere.example" }) {
            java.net.http.HttpResponse<String> r = client.send(java.net.http.HttpRequest.newBuilder(new java.net.URI(svc()))
                    .header("Origin", origin).POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                            "<request><service name=\"agent.ping\"/></request>")).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            boolean listed = origin.equals("http://page.example");
            assertEquals(listed ? 200 : 403, r.statusCode());
            assertEquals(listed ? origin : null, r.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        }
    }

    @Test
    public void configurationIsKeptPerApplication() throws Exception {
        call(svc(), "agent.config.set", "<app>viewer</app><settings><colour>blue</colour></settings>");
        call(svc(), "agent.config.set", "<app>editor</app><settings><colour>red</colour></settings>");
        assertEquals("blue", call(svc(), "agent.config.get", "<app>viewer</app>").selectValue("result/settings/colour"));
        assertTrue(new File(root, "configuration.xml").isFile());

        File cache = tmp.newFolder("cache");
        call(svc(), "agent.config.cache.set", "<cache>" + cache.getPath() + "</cache>");
        assertEquals(cache.getAbsolutePath(),
                call(svc(), "agent.config.cache.get", "").selectValue("result/configuration/cache"));
        call(svc(), "agent.config.cache.unset", "");
        assertFalse(cache.getAbsolutePath().equals(
                call(svc(), "agent.config.cache.get", "").selectValue("result/configuration/cache")));
    }

    @Test
    public void unknownServiceAndFailingCommandAreErrorReplies() throws Exception {
        XmlElement unknown = call(svc(), "no.such.service", "");
        assertEquals("error", unknown.selectValue("@type"));
        assertTrue(unknown.selectValue("message").contains("no.such.service"));

        XmlElement failed = call(svc(), "agent.config.cache.set", "");
        assertEquals("error", failed.selectValue("@type"));
    }

    @Test
    public void securityPageSendsTheBrowserBackToTheReferrer() throws Exception {
        // An encoded '?' or '&' is part of the referrer, not of the agent's own query.
        for (String[] referrer : new String[][] { { "http%3A%2F%2Fexample.test%2Fapp", "http://example.test/app" },
                { "http%3A%2F%2Fexample.test%2Fapp%3Fa%3D1%26b%3D2", "http://example.test/app?a=1&b=2" } }) {
            URL url = new URL("https://127.0.0.1:" + monitor.getSslPort() + "/__security__?referrer=" + referrer[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            assertEquals(301, c.getResponseCode());
            assertEquals(referrer[1], c.getHeaderField("Location"));
        }
    }

    @Test
    public void aPortThatIsNoNumberEndsTheAgentWithStatus1() throws Exception {
        Process agent = dti(tmp.newFolder(), "-agent", "-port", "abc");
        assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, agent.exitValue());
    }

    /** A dtiagent.jar for the supervisor to start: a manifest pointing at this test's class path. */
    public static void agentJar(File base) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, DTI.class.getName());
        StringBuilder cp = new StringBuilder();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(new File(e).toURI().toURL()).append(' ');
        }
        m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString().trim());
        new JarOutputStream(new FileOutputStream(new File(base, "dtiagent.jar")), m).close();
    }

    @Test
    public void supervisorRestartsTheAgentOn100AndStopsOn101() throws Exception {
        File base = tmp.newFolder("supervised");
        agentJar(base);
        int agentPort = freePort();
        Process supervisor = dti(base, "-supervisor", "-port", String.valueOf(agentPort));
        String url = "http://127.0.0.1:" + agentPort + "/__svc__";
        awaitUp(url);
        long first = supervisor.descendants().findFirst().get().pid();

        try {
            call(url, "agent.restart", "");
        } catch (Exception e) {
            // the agent exits while answering
        }
        awaitUp(url);
        assertTrue(first != supervisor.descendants().findFirst().get().pid());

        try {
            call(url, "agent.terminate", "");
        } catch (Exception e) {
            // the agent exits while answering
        }
        assertTrue(supervisor.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(base, "logs/supervisor.log").toPath()));
        assertTrue(log, log.contains("exit code=100"));
        assertTrue(log, log.contains("exit code=101"));
    }

    /** Logs on to the stand-in server as the web client does; the reply element. */
    private static XmlElement logon(String password) throws Exception {
        return call("http://127.0.0.1:" + server.getPort() + "/__mflux_svc__/", "system.logon",
                "<args><domain>test</domain><user>alice</user><password>" + password + "</password></args>");
    }

    private static String route(String proxy) {
        return "<protocol>http</protocol><host>127.0.0.1</host><port>" + server.getPort() + "</port>"
                + (proxy == null ? "" : "<proxy>" + proxy + "</proxy>") + "<check>true</check>";
    }

    @Test
    public void routeLeadsToTheServerInTheWebClientsSession() throws Exception {
        String session = logon("pw1").selectValue("result/session");

        XmlElement created = callInSession(session, "route.create", route(null));
        assertEquals(String.valueOf(server.getPort()), created.selectValue("result/route/@port"));
        assertEquals(null, created.selectValue("result/route/error/message"));

        XmlElement described = callInSession(session, "route.describe", "");
        assertEquals("127.0.0.1", described.selectValue("result/route/host/@ip"));
        assertEquals("http", described.selectValue("result/route/protocol"));

        assertEquals(null, callInSession(session, "route.check", "").selectValue("result/route/error/@type"));
    }

    @Test
    public void wrongPasswordGivesNoSessionForTheRoute() throws Exception {
        XmlElement refused = logon("wrong");
        assertEquals("error", refused.selectValue("@type"));
        assertEquals("arc.mf.authentication.Authentication$ExFailure", refused.selectValue("error"));

        XmlElement route = callInSession("no-such-session", "route.create", route(null));
        assertEquals("ping", route.selectValue("result/route/error/@type"));
        assertTrue(route.selectValue("result/route/error/message").contains("ExSessionInvalid"));

        assertEquals("error", callInSession("no-route", "route.check", "").selectValue("@type"));
    }

    @Test
    public void proxyCredentialsAreCheckedAndKeptForTheProxy() throws Exception {
        String session = logon("pw1").selectValue("result/session");
        String proxy = "<host>127.0.0.1</host><port>" + proxy("alice:proxy-pw") + "</port>";

        XmlElement route = callInSession(session, "route.create", route(proxy));
        assertEquals("proxy-auth", route.selectValue("result/route/error/@type"));

        assertEquals("error", callInSession(session, "route.proxy.credentials.set",
                "<user>alice</user><password>nope</password><save>true</save>").selectValue("@type"));
        assertEquals("result", callInSession(session, "route.proxy.credentials.set",
                "<user>alice</user><password>proxy-pw</password><save>true</save>").selectValue("@type"));
        assertTrue(new File(root, "proxy-credentials.xml").isFile());

        // A route made later through the same proxy uses the credentials kept.
        route = callInSession(logon("pw1").selectValue("result/session"), "route.create", route(proxy));
        assertEquals(null, route.selectValue("result/route/error/@type"));
    }

    /** A logged-on web client's session with its route to the stand-in server. */
    private static String routedSession() throws Exception {
        String session = logon("pw1").selectValue("result/session");
        callInSession(session, "route.create", route(null));
        return session;
    }

    /** Polls task.describe (in the session, if any) until the task has ended; its task element. */
    private static XmlElement awaitTask(String session, String id) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        String describe = "<id>" + id + "</id><get-data>true</get-data>";
        while (true) {
            XmlElement task = (session == null ? call(svc(), "task.describe", describe)
                    : callInSession(session, "task.describe", describe)).findElement("result/task");
            if (!task.selectValue("@etime").equals("-1") || System.currentTimeMillis() > end) {
                return task;
            }
            Thread.sleep(100);
        }
    }

    /** An asset made on the stand-in server with remote.service; its id. */
    private static String createAsset(String session, String namespace, String name, String type, byte[] content)
            throws Exception {
        File in = tmp.newFile();
        Files.write(in.toPath(), content);
        return callInSession(session, "remote.service", "<service>asset.create</service><args><namespace>" + namespace
                + "</namespace><name>" + name + "</name>" + (type == null ? "" : "<type>" + type + "</type>")
                + "</args><input>" + in + "</input>").selectValue("result/id");
    }

    /** Runs an agent command that submits a task, and waits until the task has ended. */
    private static XmlElement runTask(String session, String service, String args) throws Exception {
        return awaitTask(session, callInSession(session, service, args).selectValue("result/id"));
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[100000];
        new java.util.Random(1).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void remoteServiceSendsALocalFileAndWritesItsOutputToAnother() throws Exception {
        String session = routedSession();
        byte[] bytes = randomBytes();
        String id = createAsset(session, "/test", "in.bin", null, bytes);
        File out = new File(tmp.getRoot(), "out.bin");
        callInSession(session, "remote.service", "<service>asset.content.get</service><args><id>" + id
                + "</id></args><output>" + out + "</output>");
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(out.toPath())));
    }

    @Test
    public void assetDownloadsToAFile() throws Exception {
        String session = routedSession();
        byte[] bytes = randomBytes();
        String id = createAsset(session, "/dl", "d.bin", null, bytes);
        File out = new File(tmp.newFolder(), "d.bin");
        assertEquals("COMPLETED", runTask(session, "asset.download.to.file", "<id version=\"0\">" + id + "</id><file>"
                + out + "</file>").selectValue("@state"));
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(out.toPath())));

        File folder = tmp.newFolder();
        runTask(session, "asset.download.to.file", "<where>namespace&gt;='/dl'</where><file>" + folder + "</file>");
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(new File(folder, "d.bin").toPath())));

        // Selected by namespace alone.
        File byNamespace = tmp.newFolder();
        assertEquals("COMPLETED", runTask(session, "asset.download.to.file", "<namespace>/dl</namespace><file>"
                + byNamespace + "</file>").selectValue("@state"));
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(new File(byNamespace, "d.bin").toPath())));

        assertEquals("error", callInSession(session, "asset.download.to.cache", "<id>999999</id>").selectValue("@type"));
    }

    @Test
    public void assetDownloadsToTheCacheOnceAndOpensWhereTheDesktopCan() throws Exception {
        String session = routedSession();
        callInSession(session, "agent.config.cache.set", "<cache>" + tmp.newFolder() + "</cache>");
        String id = createAsset(session, "/test", "c.txt", null, "cached".getBytes());

        XmlElement first = callInSession(session, "asset.download.to.cache", "<id>" + id + "</id>");
        assertEquals("submitted", first.selectValue("result/id/@status"));
        File cached = new File(awaitTask(session, first.selectValue("result/id")).selectValue("to/file/path"));
        assertEquals("cached", new String(Files.readAllBytes(cached.toPath())));
        XmlElement second = callInSession(session, "asset.download.to.cache", "<id>" + id + "</id>");
        assertEquals("completed", second.selectValue("result/id/@status"));

        callInSession(session, "asset.cache.clear", "");
        for (int i = 0; i < 100 && cached.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(cached.exists());

        // This machine has no desktop to open files with.
        String opened = callInSession(session, "asset.download.to.cache", "<id>" + id + "</id><open>true</open>")
                .selectValue("result/id");
        XmlElement task = awaitTask(session, opened);
        assertEquals("FAILED", task.selectValue("@state"));
        assertEquals("No desktop available to open files", task.selectValue("error"));
    }

    @Test
    public void archiveDownloadsAreWrittenAndExtracted() throws Exception {
        String session = routedSession();
        createAsset(session, "/arch", "a.txt", null, "alpha".getBytes());
        createAsset(session, "/arch", "b.txt", null, "beta".getBytes());
        for (String[] format : new String[][] { { "aar", "application/arc-archive" }, { "zip", "application/zip" },
                { "tar.gz", "application/x-gtar" } }) {
            File archive = new File(tmp.newFolder(), "assets." + format[0]);
            assertEquals("COMPLETED", runTask(session, "asset.archive.download.to.file", "<file>" + archive
                    + "</file><where>namespace&gt;='/arch'</where><format>" + format[0] + "</format>").selectValue("@state"));

            // The archive as an asset, downloaded with decompress: its entries, less their top folder.
            String id = createAsset(session, "/archives", "assets." + format[0], format[1], Files.readAllBytes(archive.toPath()));
            File folder = tmp.newFolder();
            runTask(session, "asset.download.to.file", "<id version=\"0\" name=\"x\">" + id + "</id><file>" + folder
                    + "</file><decompress>true</decompress>");
            assertEquals("alpha", new String(Files.readAllBytes(new File(folder, "x/a.txt").toPath())));
            assertEquals("beta", new String(Files.readAllBytes(new File(folder, "x/b.txt").toPath())));
        }

        File shapes = new File(tmp.newFolder(), "shapes.zip");
        runTask(session, "asset.shapefile.download.to.file", "<file>" + shapes + "</file><where>namespace&gt;='/arch'</where>");
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(shapes)) {
            byte[] dbf = zip.getInputStream(zip.getEntry("assets.dbf")).readAllBytes();
            assertEquals(2, java.nio.ByteBuffer.wrap(dbf, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
            assertTrue(zip.getEntry("assets.shp") != null && zip.getEntry("assets.shx") != null);
        }
    }

    @Test
    public void serverServiceExecuteRunsAsATaskOfTheAgent() throws Exception {
        String session = routedSession();
        File in = tmp.newFile();
        Files.write(in.toPath(), "content".getBytes());

        XmlElement submitted = callInSession(session, "server.service.execute", "<service>asset.create</service>"
                + "<args><namespace>/test</namespace><name>c.txt</name></args><input>" + in.toURI() + "</input>");
        assertEquals("submitted", submitted.selectValue("result/id/@status"));
        String created = submitted.selectValue("result/id");
        XmlElement task = awaitTask(session, created);
        assertEquals("COMPLETE", task.selectValue("phase"));

        File out = new File(tmp.getRoot(), "c.out");
        String download = callInSession(session, "server.service.execute", "<service>asset.content.get</service><args><id>"
                + task.selectValue("result/id") + "</id></args><output>" + out + "</output>").selectValue("result/id");
        assertEquals("COMPLETE", awaitTask(session, download).selectValue("phase"));
        assertEquals("content", new String(Files.readAllBytes(out.toPath())));

        assertTrue(callInSession(session, "task.count", "").findElement("result/total").getLong() >= 2);
        assertEquals("true", callInSession(session, "task.discard", "<id>" + created + "</id>").selectValue("result/discarded"));
        assertEquals("error", callInSession(session, "task.describe", "<id>" + created + "</id>").selectValue("@type"));
        assertEquals("error", callInSession(session, "task.abort", "<id>999999</id>").selectValue("@type"));
    }

    @Test
    public void taskAbortStopsTheServerCallOfARunningTask() throws Exception {
        String session = routedSession();
        String id = callInSession(session, "server.service.execute",
                "<service>server.ping</service><args/><input>null:4GB</input>").selectValue("result/id");
        String describe = "<id>" + id + "</id><get-data>true</get-data>";
        while (!"SENDING".equals(callInSession(session, "task.describe", describe).selectValue("result/task/phase"))) {
            Thread.sleep(20);
        }
        assertEquals("true", callInSession(session, "task.abort", "<id>" + id + "</id>").selectValue("result/aborted"));
        assertEquals("ABORTED", awaitTask(session, id).selectValue("phase"));
    }

    /** A folder: d1 with a.txt, b.log, .hidden and sub/c.txt; d2 with x.txt. */
    private static File localFiles() throws Exception {
        File root = tmp.newFolder();
        new File(root, "d1/sub").mkdirs();
        new File(root, "d2").mkdirs();
        for (String[] f : new String[][] { { "d1/a.txt", "aa" }, { "d1/b.log", "bbb" }, { "d1/.hidden", "h" },
                { "d1/sub/c.txt", "c" }, { "d2/x.txt", "xyz" } }) {
            Files.write(new File(root, f[0]).toPath(), f[1].getBytes());
        }
        return root;
    }

    @Test
    public void fileSearchFindsByPatternAndKindUpToItsLimit() throws Exception {
        File root = localFiles();
        String id = call(svc(), "file.search", "<path>" + root + "</path><deep>true</deep><pattern>*.txt</pattern>"
                + "<type>file</type><size>2</size><count>true</count>").selectValue("result/id");
        XmlElement task = awaitTask(null, id);
        assertEquals("3", task.selectValue("total"));
        assertEquals(2, task.findElement("files").elements().size());

        id = call(svc(), "file.search", "<path>" + root + "</path><deep>true</deep><type>directory</type>")
                .selectValue("result/id");
        assertEquals("[d1, sub, d2]", String.valueOf(awaitTask(null, id).selectNodes("files/directory/name")));
    }

    @Test
    public void fileStatisticsCountsWhatIsBelowAFolder() throws Exception {
        File root = localFiles();
        XmlElement d1 = awaitTask(null, call(svc(), "file.statistics", "<path>" + root + "/d1</path>").selectValue("result/id"));
        assertEquals("4", d1.selectValue("nb-files"));
        assertEquals("1", d1.selectValue("nb-directories"));
        assertEquals("7", d1.selectValue("total-size"));
        XmlElement d2 = awaitTask(null, call(svc(), "file.statistics", "<path>" + root + "/d2</path>").selectValue("result/id"));
        assertEquals("1", d2.selectValue("nb-files"));
        assertEquals("3", d2.selectValue("total-size"));
    }

    @Test
    public void localFilesAreListedAndOpenedWhereTheDesktopCan() throws Exception {
        assertTrue(call(svc(), "file.root.list", "").findElement("result/directory") != null);

        File root = localFiles();
        XmlElement list = call(svc(), "file.list", "<path>" + root + "/d1</path><sort>true</sort>").findElement("result/task");
        assertEquals("[.hidden, a.txt, b.log]", String.valueOf(list.selectNodes("files/file/name")));
        assertEquals("sub", list.selectValue("files/directory/name"));
        assertEquals("4", list.selectValue("total"));

        XmlElement missing = call(svc(), "file.list", "<path>" + root + "/nope</path>");
        assertEquals("java.io.FileNotFoundException", missing.selectValue("error"));

        // This machine has no desktop to open files with.
        assertEquals("arc.mf.dti.agent.ApplicationManager$ExNoDesktop",
                call(svc(), "file.open", "<file>" + root + "/d1/a.txt</file>").selectValue("error"));
    }

    /** localFiles, last changed two minutes ago: the import waits for a file changed in the last 30 s. */
    private static File settledFiles() throws Exception {
        File root = localFiles();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            files.forEach(f -> f.toFile().setLastModified(System.currentTimeMillis() - 120000));
        }
        return root;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void importSendsFoldersAsAssetsWithTheBuiltInProfiles() throws Exception {
        String session = routedSession();
        File root = settledFiles();
        // Each file an asset; a missing path is left out.
        String files = "<file>" + root + "/d1</file><file>" + root + "/nope</file>";
        XmlElement imported = runTask(session, "asset.import", "<namespace>/imp</namespace>" + files);
        assertEquals(imported.toString(), "4", imported.selectValue("progress/processed-nb"));
        File out = tmp.newFolder();
        runTask(session, "asset.download.to.file", "<where>namespace&gt;='/imp'</where><file>" + out + "</file>");
        assertEquals("aa", read(new File(out, "a.txt")));
        assertEquals("c", read(new File(out, "c.txt")));
        // Files the server already holds unchanged are not sent again.
        assertEquals("4", runTask(session, "asset.import", "<namespace>/imp</namespace>" + files)
                .selectValue("progress/skipped-nb"));

        // All the paths' files packed as one asset in the project's own archive format, under their common ancestor.
        runTask(session, "asset.import", "<namespace>/pack</namespace><name>pack</name><compress>6</compress><file>"
                + root + "/d1</file><file>" + root + "/d2</file>");
        assertEquals("1", callInSession(session, "remote.service", "<service>asset.query</service><args><where>"
                + "namespace='/pack'</where><action>count</action></args>").selectValue("result/value"));
        File packed = tmp.newFolder();
        runTask(session, "asset.download.to.file", "<where>namespace&gt;='/pack'</where><file>" + packed
                + "</file><decompress>true</decompress>");
        assertEquals("bbb", read(new File(packed, "pack/d1/b.log")));
        assertEquals("c", read(new File(packed, "pack/d1/sub/c.txt")));
        assertEquals("xyz", read(new File(packed, "pack/d2/x.txt")));
    }

    @Test
    public void importOfAnExistingAssetMakesANewVersion() throws Exception {
        String session = routedSession();
        String id = createAsset(session, "/ver", "v.txt", null, "first".getBytes());
        File second = new File(settledFiles(), "d2/x.txt");
        runTask(session, "asset.import", "<asset>" + id + "</asset><file>" + second + "</file>");
        assertEquals("2", callInSession(session, "remote.service", "<service>asset.get</service><args><id>" + id
                + "</id></args>").selectValue("result/asset/@version"));
        File out = new File(tmp.newFolder(), "v.txt");
        runTask(session, "asset.download.to.file", "<id version=\"0\">" + id + "</id><file>" + out + "</file>");
        assertEquals("xyz", read(out));
    }

    /**
     * An HTTP proxy on a free port that passes connections on to the stand-in server when they
     * carry the given Basic credentials, and answers 407 otherwise.
     */
    private static int proxy(String credentials) throws Exception {
        ServerSocket ss = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        String expected = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket client = ss.accept();
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        head.append((char) in.read());
                    }
                    if (!head.toString().contains(expected)) {
                        client.getOutputStream().write(
                                "HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n".getBytes());
                        client.close();
                        continue;
                    }
                    Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
                    upstream.getOutputStream().write(head.toString().getBytes());
                    new Thread(() -> pipe(upstream, client)).start();
                    new Thread(() -> pipe(client, upstream)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (Exception e) {
            // either side closed
        }
    }
}
