package arc.mf.dti.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arc.xml.XmlDoc;
import archive.AgentMonitor;
import archive.ConfigReader;
import archive.VersionInfo;
import archive.XmlElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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
 * -root, in agent mode with -ssl, and in supervisor mode.
 */
public class AgentTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final List<Process> processes = new ArrayList<>();
    private static File root;
    private static int port;
    private static AgentMonitor monitor;

    @BeforeClass
    public static void startAgent() throws Exception {
        root = tmp.newFolder("root");
        port = freePort();
        dti(root, "-agent", "-port", String.valueOf(port), "-ssl");
        awaitUp(svc());
        monitor = new ConfigReader(new File(root, ".rendezvous")).readMonitor();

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
            cmd.add(a);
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
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("<request><service name=\"" + service + "\">" + args + "</service></request>")
                    .getBytes(StandardCharsets.UTF_8));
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
        URL url = new URL("https://127.0.0.1:" + monitor.getSslPort()
                + "/__security__?referrer=http%3A%2F%2Fexample.test%2Fapp");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(301, c.getResponseCode());
        assertEquals("http://example.test/app", c.getHeaderField("Location"));
    }

    /** A dtiagent.jar for the supervisor to start: a manifest pointing at this test's class path. */
    private static void agentJar(File base) throws Exception {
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
}
