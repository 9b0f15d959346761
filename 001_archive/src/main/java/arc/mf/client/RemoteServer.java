/*
 * Acts as the client for one remote server described by a ServerConfig, holding its address,
 * credentials, session token and a map of service descriptions. Connections start unpooled: the
 * constructor passes false to ServerClient, so each request opens a fresh RemoteServerSession
 * until enableClientIo turns pooling on. loadServicesFor fills the service map from a call over a
 * session the caller supplies, and remembers that it has done so. Static helpers read an
 * instance's private fields and build SSL contexts from the identity and trust repositories. A
 * class-wide flag makes the network set-up run only once.
 */
package arc.mf.client;

import arc.xml.xpath.XPath;
import archive.ActionSpec;
import archive.AuditingTrustManagerFactory;
import archive.DefaultTrustManagerFactory;
import archive.RemoteServerSession;
import archive.SecurityRepositories;
import archive.ServerConfig;
import archive.ServerSession;
import archive.SslContextFactory;
import archive.TcpTransport;
import archive.TrustListener;
import archive.TrustStore;
import archive.XmlElement;
import archive.XmlStringWriter;
import arc.network.Network;
import arc.network.secure.IdentityRepository;
import arc.network.transport.TransportLayer;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import arc.exception.TransientIOFailure;

public class RemoteServer extends ServerClient {

    /**
     * Set by initNetwork under the class lock; once it is true, later constructors skip the
     * set-up.
     */
    private static boolean networkInitialized = false;
                
    private final ServerConfig config;
    /**
     * Starts as the TCP transport; transportOf returns it.
     */
    private TransportLayer transport = TcpTransport.INSTANCE;
    /**
     * Null until setAddress; hasHost tests it.
     */
    private String host;
    private InetSocketAddress address;
    private String user;
    private String password;
    /**
     * Null until setSessionToken; sessionTokenOf returns it.
     */
    private String sessionToken = null; 
    /**
     * True after a completed load, which makes later loads without forceReload return at once.
     */
    private boolean servicesLoaded;

    /**
     * While this is true, loadServicesFor takes the describe branch even when expr is null.
     */
    private static boolean useServiceDescribe = true;

    private Map services = null;

    public RemoteServer( ServerConfig config ) {
        // Passing false means no connection pool, so getConnection calls createConnection for each
        // request.
        super( config.getName(), false );
        this.config = config;
        this.host = null;
        this.address = null;
        this.user = null;
        this.password = null;
        this.servicesLoaded = false;
        initNetwork();
    }

    public void enableClientIo() {
        // Creates the pool that getConnection then draws from.
        super.setIoEnabled( true );
    }

    public boolean hasHost() {
        if ( host == null ) {
            return false;
        } else {
            return true;
        }
    }

    public void setAddress( InetSocketAddress address ) {
        // host is taken from the address, so hasHost becomes true.
        this.host = address.getHostName();
        this.address = address;
    }

    public void setCredentials( String user, String password ) {
        this.user = user;
        this.password = password;
    }

    public void setSessionToken( String token ) {
        this.sessionToken = token;
    }

    public ServerConfig getConfig() {
        return this.config;
    }

    @Override
    public ServerSession createConnection() {
        return new RemoteServerSession( this, null );
    }

    public void loadServices( ServerSession sc, boolean forceReload )
            throws ServerClient.ExAuthenticationFailure,
                   ServerClient.ExNoLicence,
                   ServerClient.ExNotAuthorized,
                   ServerClient.ExNotConnected,
                   ServerClient.ExServer,
                   ServerClient.ExSessionInvalid,
                   ExSyntaxError,
                   XPath.ExInvalid,
                   IOException {

        loadServicesFor( sc, null, forceReload );
    }

    /**
     * Loads service descriptions into the map keyed by service name, or, when expr is given, only
     * those named by it; a later entry with the same name replaces an earlier one.
     */
    public synchronized void loadServicesFor( ServerSession sc, String expr, boolean forceReload )
            throws ServerClient.ExAuthenticationFailure,
                   ServerClient.ExNoLicence,
                   ServerClient.ExNotAuthorized,
                   ServerClient.ExNotConnected,
                   ServerClient.ExServer,
                   ServerClient.ExSessionInvalid,
                   ExSyntaxError,
                   XPath.ExInvalid,
                   IOException {

        // Returns early when services are already loaded, even if that load was limited by expr.
        if ( !( forceReload ) && ( this.servicesLoaded ) ) {
            return;
        }
        
        if ( this.services == null ) {
            this.services = new HashMap();
        }
        // The map is emptied before the call, so if the call throws, the map stays empty while
        // servicesLoaded keeps its earlier value.
        this.services.clear();

        if ( !useServiceDescribe && ( expr == null ) ) {

            // Lists services by name

            XmlElement reply = sc.call( "system.service.list", null, null, null);

            // This branch reads plain service names, so each ActionSpec is built from a name
            // string alone.
            Collection e = reply.selectNodes( "service" );
            if ( e != null ) {
                Iterator i = e.iterator();
                while ( i.hasNext() ) {
                    ActionSpec s = new ActionSpec( ( String ) ( i.next() ) );
                    this.services.put( s.getName(), s );
                }
            }

        } else {

            // Fetches full service descriptions

            XmlStringWriter w = new XmlStringWriter();
            if ( expr != null ) {
                w.add( "service", expr );
            }
            if ( forceReload ) {
                w.addFlag( "reload" ,true );
            }
            
            XmlElement reply = sc.call( "system.service.describe", w.getResult(), null, null);

	        Collection e = reply.selectList( "service" );
            if ( e != null ) {
                Iterator i = e.iterator();
                while ( i.hasNext() ) {
                    // Each service element in the reply becomes a full ActionSpec, stored under
                    // its name.
                    ActionSpec s = new ActionSpec( ( XmlElement ) ( i.next() ) );
                    this.services.put( s.getName(), s );
                }
            }
        }
        // Set only after every entry is stored; an exception before this point leaves the flag as
        // it was.
        this.servicesLoaded = true;

    }

    /**
     * Synchronized on the class, so constructors running at the same time cannot both set the HTTP
     * path.
     */
    private synchronized static void initNetwork() {
        if ( networkInitialized ) {
            return;
        }
        Network.setHttpUrl( "/__mflux_svc__/" );
        networkInitialized = true;
    }

    /**
     * Trust is layered in order: the stored trust, wrapped by the default factory when useDefault
     * is set, then by the auditing factory when a listener is given, so the auditing layer is
     * outermost.
     */
    private static SSLContext createSslContext( boolean useDefault, TrustListener listener ) {
        IdentityRepository identityRepository = SecurityRepositories.getIdentities();
        TrustStore trustStore = SecurityRepositories.getTrust();
        if ( useDefault ) {
            trustStore = new DefaultTrustManagerFactory( trustStore );
        }
        if ( listener != null ) {
            trustStore = new AuditingTrustManagerFactory( trustStore, listener );
        }                    
        return new SslContextFactory( identityRepository, trustStore ).createContext();
    }

    /**
     * These accessors return the instance's fields as last set, which are null until set.
     */
    public static ServerConfig configOf( RemoteServer server ) {
        return server.config;
    }

    public static InetSocketAddress addressOf( RemoteServer server ) {
        return server.address;
    }

    public static String sessionTokenOf( RemoteServer server ) {
        return server.sessionToken;
    }

    public static String userOf( RemoteServer server ) {
        return server.user;
    }

    public static String passwordOf( RemoteServer server ) {
        return server.password;
    }

    public static SSLContext newSslContext( boolean useDefault, TrustListener listener ) {
        return createSslContext( useDefault, listener );
    }

    public static TransportLayer transportOf( RemoteServer server ) {
        return server.transport;
    }

    public static class ExConnect extends TransientIOFailure {
        public ExConnect( ServerConfig config, Throwable e ) {
            super( buildMessage( config, e ), e );
        }

        private static String buildMessage( ServerConfig config, Throwable e ) {
            // Gives for example "Cannot connect to server H using port 80: refused" when the
            // cause's message is "refused".
            String msg = "Cannot connect to server " + config.getHost();
            msg += " using port " + config.getPort();
            if ( e != null ) {
                msg += ": " + e.getMessage();
            }
            return msg;
        }
    }
}
