package archive;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.HostAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The route to the server for one web client session: the server's protocol, host and port, an
 * optional HTTP proxy and the session cookie. Sessions are opened through the route's
 * RemoteServer and resume the web client's session, whose id is the route name.
 */
public class RouteEntry {

	private final String protocol;
	private final HostPort host;
	private final HostPort proxy;
	private final String name;
	private final RemoteServer server;

	/**
	 * A port of -1 means the default port of the protocol. The proxy host is resolved here.
	 */
	public RouteEntry(String protocol, HostPort host, HostPort proxy, String name, String cookie)
			throws HostAddress.ExHostUnknown {
		this.protocol = protocol;
		this.proxy = proxy;
		this.name = name;

		boolean secure = "https".equalsIgnoreCase(protocol);
		int port = host.getPort();
		if (port == -1) {
			port = secure ? 443 : 80;
		}
		this.host = new HostPort(host.getHost(), port);

		if (secure) {
			this.server = RemoteServer.createSecure(0, host.getHost(), port);
		} else {
			this.server = RemoteServer.create(0, host.getHost(), port);
		}
		if (proxy != null) {
			this.server.setAddress(proxy.getHost(), proxy.getPort());
			ProxyCredentials c = ProxyCredentialStore.get(getProxyKey());
			if (c != null) {
				setProxyCredentials(c.getUser(), c.getPassword());
			}
		}
		this.server.setSessionKey(cookie);
	}

	public String getName() {
		return this.name;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public String getHost() {
		return this.host.getHost();
	}

	public int getPort() {
		return this.host.getPort();
	}

	public InetAddress getAddress() throws UnknownHostException {
		return InetAddress.getByName(this.host.getHost());
	}

	/**
	 * The proxy host, or null when the route goes direct.
	 */
	public String getProxy() {
		return (this.proxy == null) ? null : this.proxy.getHost();
	}

	public int getProxyPort() {
		return (this.proxy == null) ? -1 : this.proxy.getPort();
	}

	public void setProxyCredentials(String user, String password) {
		this.server.setCredentials(user, password);
	}

	/**
	 * The key the proxy's credentials are kept under (host:port), or null when the route goes
	 * direct.
	 */
	public String getProxyKey() {
		return (this.proxy == null) ? null : this.proxy.getHost() + ":" + this.proxy.getPort();
	}

	/**
	 * Puts the route's proxy credentials to the proxy with a ping of the server, so credentials
	 * the proxy refuses fail here rather than being kept.
	 */
	public void saveProxyCredentials() throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, IOException {
		ServerConnection sc = getSession();
		try {
			sc.ping(0L);
		} finally {
			sc.close();
		}
	}

	/**
	 * Opens a session on the server that resumes the web client's session. The caller closes it.
	 */
	public ServerConnection getSession() {
		ServerConnection sc = this.server.getSession();
		sc.resumeSession(this.name);
		return sc;
	}

	public ServerConnection getConnection() {
		return getSession();
	}

	public ServerConnection openConnection() {
		return getSession();
	}
}
