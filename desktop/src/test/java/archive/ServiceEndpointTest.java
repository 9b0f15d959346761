package archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's service endpoint on localhost, set up as AgentMain does it (handlers, the agent and
 * configuration commands, NetworkServer with the rendezvous file), with a temporary base directory.
 */
public class ServiceEndpointTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static int port;
    private static AgentMonitor monitor;

    @BeforeClass
    public static void startEndpoint() throws Exception {
        File root = tmp.newFolder("root");
        AgentConfig.setBaseDir(root);
        HandlerRegistry.register("__svc__", new ServiceHandler());
        HandlerRegistry.register("__status__", new StatusHandler());
        HandlerRegistry.register("__security__", new SecurityHandler());
        ServiceRegistrar.registerAll();
        AgentCommands.registerAgentCommands();

        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        ConfigReader reader = new ConfigReader(AgentConfig.getRendezvousFile());
        Thread server = new Thread(() -> NetworkServer.start(port, 0, true, reader));
        server.setDaemon(true);
        server.start();
        long end = System.currentTimeMillis() + 30000;
        // The file may be seen before the ports are in it.
        while (((monitor = reader.readMonitor()) == null || monitor.getPort() <= 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }

        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> true);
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

    private static String svc() {
        return "http://127.0.0.1:" + port + "/__svc__";
    }

    @Test
    public void publishesItsPortsInTheRendezvousFile() {
        assertEquals(port, monitor.getPort());
        assertTrue(monitor.getSslPort() > 0);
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
        assertTrue(new File(AgentConfig.getBaseDir(), "configuration.xml").isFile());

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
}
