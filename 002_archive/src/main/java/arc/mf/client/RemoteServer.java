/*
 * Describes one remote server and builds client sessions for it. The static factories produce a
 * plain or encrypted HTTP ServerAddress. The constructor passes the host name to ServerClient with
 * call tracking off, so no connection pool exists, and it runs the one-time network setup. Callers
 * then set the address, credentials and session key, and other classes read these through the
 * static accessors. createSession hands out a RemoteConnection bound to this object. loadServices
 * fills a cached map of OperationSpec keyed by service name, using a session the caller supplies.
 */
package arc.mf.client;

import arc.xml.xpath.XPath;
import archive.ServerAddress;
import archive.ServerAddressBuilder;
import archive.Protocol;
import archive.RemoteConnection;
import archive.OperationSpec;
import archive.RepositoryProvider;
import archive.ServerConnection;
import archive.ContentItem;
import archive.TransferSink;
import archive.TrustListener;
import archive.TrustStore;
import archive.DefaultTrustManagerFactory;
import archive.AuditingTrustManagerFactory;
import archive.SslContextFactory;
import archive.TcpTransport;
import archive.XmlElement;
import archive.XmlStringWriter;
import arc.network.HostAddress;
import arc.network.HostAddress.ExHostUnknown;
import arc.network.Network;
import arc.network.secure.IdentityRepository;
import arc.network.transport.TransportLayer;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import arc.exception.TransientIOFailure;

public class RemoteServer extends ServerClient {

    /**
     * Class-wide flag set by initNetwork, so the HTTP URL setup runs once however many servers are
     * built or init is called.
     */
    private static boolean initialized = false;

    private final ServerAddress config;

    /**
     * Read by other classes through getTransport. Nothing in this class replaces it.
     */
    private TransportLayer transport = TcpTransport.INSTANCE;

    /**
     * Both stay null until setAddress or setProxy runs. host keeps the name as given, while
     * address holds the resolved endpoint.
     */
    private String host;
    private InetSocketAddress address;

    private String user;
    private String password;
    /**
     * Null until setSessionKey or setDomain supplies one.
     */
    private String sessionKey = null;

    /**
     * Guards loadServices. Once true, later calls without reload return at once.
     */
    private boolean servicesLoaded;

    /**
     * While true, loadServices asks for full descriptions through system.service.describe even
     * when no single service is named.
     */
    private static boolean describeServices = true;

    /**
     * Raw map from service name to OperationSpec. It is created on the first loadServices call and
     * cleared on each reload.
     */
    private Map services = null;

    /**
     * Builds an SSL context from the identity repository and the trust repository. When both
     * options are set, the validator wraps the DefaultTrustManagerFactory layer, so the validator is
     * the outermost trust source.
     */
    private static SSLContext buildSslContext(boolean wrapFactory, TrustListener validator) {

        IdentityRepository idRepository = RepositoryProvider
                .getIdentityRepository();
        TrustStore certRepository =  RepositoryProvider
                .getTrustRepository();
        // Order matters. The default factory wraps the repository first, and the auditing factory
        // then wraps that result, so the validator sees each trust decision before the inner
        // layers.
        if (wrapFactory) {
            certRepository = new DefaultTrustManagerFactory(certRepository);
        }
        if (validator != null) {
            certRepository = new AuditingTrustManagerFactory(certRepository, validator);
        }

        // The identity repository supplies the local key material and the layered store supplies
        // peer verification. A new context is built on every call.
        SSLContext context = new SslContextFactory(idRepository, certRepository)
                .createContext();

        return context;
    }

    /**
     * Static accessors that give code outside this class read access to the private connection
     * state.
     */
    public static ServerAddress getConfig(RemoteServer remoteServer) {
        return remoteServer.config;
    }

    public static InetSocketAddress getAddress(RemoteServer remoteServer) {
        return remoteServer.address;
    }

    public static String getSessionKey(RemoteServer remoteServer) {
        return remoteServer.sessionKey;
    }

    public static String getUser(RemoteServer remoteServer) {
        return remoteServer.user;
    }

    public static String getPassword(RemoteServer remoteServer) {
        return remoteServer.password;
    }

    public static SSLContext createSslContext(boolean wrapFactory, TrustListener validator) {
        return buildSslContext(wrapFactory, validator);
    }

    public static TransportLayer getTransport(RemoteServer remoteServer) {
        return remoteServer.transport;
    }

    /**
     * Plain HTTP configuration. The timeout and port are passed through to the builder unchanged.
     */
    public static RemoteServer create(
            int timeout,
            String host,
            int port) {

        ServerAddress config = new ServerAddressBuilder()
                .
                        setOptions(Protocol.HTTP).
                        setTimeout(timeout).
                        setHostName(host).
                        setPort(port).build();

        RemoteServer remoteServer = new RemoteServer(config);

        return remoteServer;

    }

    /**
     * Same builder chain as create, plus setEncrypted(true).
     */
    public static RemoteServer createSecure(
            int timeout,
            String host,
            int port) {

        ServerAddress config = new ServerAddressBuilder().
                setOptions(Protocol.HTTP).
                setEncrypted(true).
                setTimeout(timeout).
                setHostName(host).
                setPort(port).build();

        RemoteServer remoteServer = new RemoteServer(config);

        return remoteServer;
    }

    public RemoteServer(ServerAddress config) {

        // false means ServerClient creates no ConnectionPool, so getSession builds a new
        // RemoteConnection on every call until setConnected(true).
        super(config.getHostName2(), false);

        this.config = config;

        host = null;
        address = null;
        user = null;
        password = null;

        servicesLoaded = false;

        // Safe to repeat because initNetwork returns early after its first run.
        initNetwork();

    }

    public void setAddress(
            String host,
            int port) throws HostAddress.ExHostUnknown {

        this.host = host;
        // Resolution happens here and may throw ExHostUnknown. In that case host has already been
        // replaced while address keeps its earlier value.
        address = new InetSocketAddress(HostAddress.resolve(host), port);
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setSessionKey(String sessionKey){
        this.sessionKey = sessionKey;
    }

    /*
     * The names ConnectionProbe uses for the members above.
     */

    /** The constructor sets up the network, so there is nothing more to start. */
    public void start() {
    }

    /** Nothing is held open between sessions, so there is nothing to stop. */
    public void stop() {
    }

    public ServerAddress config() {
        return config;
    }

    public String host() {
        // Comes from the configuration, not from the host field that setAddress or setProxy
        // changes.
        return config.getHost();
    }

    /** As setAddress, with the proxy's address already resolved: the HTTP proxy the server is reached through. */
    public void setProxy(InetSocketAddress proxy) {
        // getHostString returns the name or literal without a reverse lookup, and the socket
        // address is stored as given, unresolved if it was built unresolved.
        this.host = proxy.getHostString();
        this.address = proxy;
    }

    public boolean usesProxy() {
        // Also true after setAddress, since both setters fill address.
        return address != null;
    }

    /** Same as setCredentials: the credentials given to the proxy. */
    public void setProxyCredentials(String user, String password) {
        setCredentials(user, password);
    }

    /** Same as setSessionKey: the page's cookie, sent with each request. */
    public void setDomain(String cookie) {
        setSessionKey(cookie);
    }

    @Override
    public ServerConnection createSession() {

        return new RemoteConnection(this);
    }

    public void loadServices(ServerConnection s, boolean reload)
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError,
            XPath.ExInvalid {

        loadServices(s, null, reload);
    }

    public synchronized void loadServices(ServerConnection s, String name,
            boolean reload)
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError,
            XPath.ExInvalid {

        // The cache ignores name, so a call for a different service without reload still returns
        // here.
        if ((!reload) && (servicesLoaded)) {
            return;
        }
        if (services == null) {
            services = new HashMap();
        }
        // Cleared before the remote call. If the call throws, the map stays empty and
        // servicesLoaded keeps its earlier value.
        services.clear();
        if ((!describeServices) && (name == null)) {
            // List path: each selected "service" node is a string, and OperationSpec is built from
            // that string alone.
            Collection c = s
                    .executeWithAttachment("system.service.list", (String)null,
                            (ContentItem)null, (TransferSink)null)
                    .selectNodes("service");
            if (c != null) {
                Iterator i = c.iterator();
                while (i.hasNext()) {
                    OperationSpec spec = new OperationSpec((String) i.next());
                    services.put(spec.getName(), spec);
                }
            }
        } else {
            // Describe arguments. For example, name "asset.get" with reload true sends a service
            // element and a reload element, while null with false sends an empty argument string.
            XmlStringWriter w = new XmlStringWriter();
            if (name != null) {
                w.add("service", name);
            }
            if (reload) {
                w.add("reload", true);
            }
            Collection c =
                    s.executeWithAttachment("system.service.describe", w.getResult(),
                            (ContentItem) null, (TransferSink) null)
                            .selectList("service");
            // A reply with no service elements leaves the map empty but still marks the services
            // as loaded.
            if (c != null) {
                Iterator i = c.iterator();
                while (i.hasNext()) {
                    OperationSpec spec = new OperationSpec((XmlElement) i
                            .next());
                    services.put(spec.getName(), spec);
                }
            }
        }
        servicesLoaded = true;
    }

    /**
     * Called once when the agent starts (AgentMain passes 1), before any server is created. Sets
     * the session generation that every request carries as "sgen" (ServerClient.getPoolSize(),
     * which nothing else sets) and the network path.
     */
    public static void init(int generation) {

        ServerClient.setPoolSize(generation);
        // Also runs from every constructor, so the URL is set whether or not init came first.
        initNetwork();
    }

    private static synchronized void initNetwork() {

        if (initialized)
            return;

        // Sets the HTTP path that the network layer uses for service requests.
        Network.setHttpUrl("/__mflux_svc__/");

        initialized = true;
    }

    /**
     * Exception indicating a connection failure.
     *
     *
     */
    public static class ExConnect extends TransientIOFailure{
        /**
         * The message combines address, port and cause. For example, port 443 with cause message
         * "refused" gives "Cannot connect to server <address> using port 443: refused".
         */
        public ExConnect(ServerAddress config, Throwable cause){
            super(createMessage(config, cause), cause);
        }

        private static String createMessage(ServerAddress config, Throwable cause){
            String message = "Cannot connect to server " +
                    config.getHostAddressString() + " using port " + config.getPort();
            if (cause!=null){
                message += ": " + cause.getMessage();
            }

            return message;
        }
    }
}
