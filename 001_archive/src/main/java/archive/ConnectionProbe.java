/*
 * Probes and adjusts a single shared connection to a remote server over HTTP. connect builds and
 * starts the server, clears the checked flag and applies the first HTTP proxy that the default
 * ProxySelector offers. detectProtocol then runs at most once per connect: it pings with the
 * default IP version and, only when the session is invalid, tries the other version and switches
 * to it if that works. requiresProxyAuth and authenticate ping through the proxy to see whether it
 * demands credentials. connect must run first, since every other method uses the static server.
 */
package archive;

import arc.http.Http;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

public class ConnectionProbe {

	private static RemoteServer server = null;
	/**
	 * Set in a finally block, so detection counts as done whatever its outcome; connect clears it
	 * again.
	 */
	private static boolean checked = false;

	public static void connect(String host, int port, boolean encrypt) {

		ServerAddress cfg = new ServerAddressBuilder().setOptions(Protocol.HTTP).setHostName(host).setPort(port).setEncrypted(encrypt).build();
		server = new RemoteServer(cfg);
		server.start();
		checked = false;

		detectProxy(server);
	}

	public static void detectProtocol(String transportId) {

		if (checked) {
			return;
		}

		try {

			System.out.println("DTI: Checking Internet Protocol Version..");

			// A successful ping, or any failure other than ExSessionInvalid, ends detection with
			// the server unchanged.
			try {
				ServerConnection session = openSession(transportId);
				try {
					session.ping(0);
				} finally {
					session.close();
				}
				return;
			} catch (ServerClient.ExSessionInvalid ex) {
				// the default protocol failed: the other one is tried below
			} catch (Throwable ign) {
				return;
			}

			InetAddress addr = null;
			try {
				addr = server.config().address();
			} catch (Throwable ign) {
			}

			// A null or non-IPv4 address counts as IPv6. An Inet4Address gives rev 6 and alt IPv6,
			// and anything else gives rev 4 and alt IPv4.
			boolean ipv4 = (addr != null && addr instanceof Inet4Address);
			int rev = ipv4 ? 6 : 4;
			String alt = ipv4 ? "IPv6" : "IPv4";
			String altThis = ipv4 ? "IPv4" : "IPv6";

			// try the other protocol...
			try {
				System.out.println("DTI: Default Internet Protocol " + altThis + " not working for host " + server.host() + " Trying " + alt + "...");
				ServerAddress cfg = server.config().withProtocol(rev);
				RemoteServer tester = new RemoteServer(cfg);
				try {
					tester.start();

					ServerConnection session = connectSession(tester, transportId);
					try {
						session.ping(0);
					} finally {
						session.close();
					}
				} catch (ServerClient.ExSessionInvalid ex) {
					System.out.println("DTI: Failed with alternate protocol..");
					return;
				}
				System.out.println("DTI: Changing Internet Protocol (to match browser): "
						+ alt);
				// The old server is stopped only after the alternate server has answered a ping;
				// the tester then becomes the shared server.
				server.stop();
				server = tester;
			} catch (Throwable oth) {
				System.out.println("DTI: Failed to check alternate protocol: " + oth.getMessage());
			}

		} finally {
			checked = true;
		}

	}

	private static void detectProxy(RemoteServer server) {

		System.out.println("DTI: Detecting proxy settings..");
		try {
			URL url = server.config().url();
			ProxySelector ps = ProxySelector.getDefault();
			List<Proxy> list = ps.select(url.toURI());
			for (int i = 0; i < list.size(); i++) {
				Proxy proxy = list.get(i);
				System.out.println("DTI: Found proxy: " + proxy);
				// Only the first HTTP proxy with a socket address is applied; other entries, such
				// as DIRECT, are only logged.
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress isa = (InetSocketAddress) proxy.address();
					useProxy(isa);
					System.out.println("DTI: Using HTTP proxy: " + proxy);
					return;
				}
			}
		} catch (Throwable ex) {
			System.out.println("Failed to detect proxy settings:");
			ex.printStackTrace();
		}
	}

	public static void useProxy(InetSocketAddress isa) {
		server.setProxy(isa);
	}

	public static boolean requiresProxyAuth(String transportId) {

		detectProtocol(transportId);

		// Without a proxy nothing is checked. Otherwise only ExProxyAuthenticationRequired gives
		// true, and any other ping error gives false.
		if (!server.usesProxy()) {
			return false;
		}
		System.out.println("DTI: Checking if proxy authentication required..");
		try {
			ServerConnection ss = openSession(transportId);
			try {
				ss.ping(0);
			} finally {
				ss.close();
			}
		} catch (Http.ExProxyAuthenticationRequired ex) {
			System.out.println("DTI: Proxy authentication *is* required.");
			return true;
		} catch (Throwable oth) {
			System.out.println("DTI: Proxy checking error:");
			oth.printStackTrace();
			return false;
		}
		System.out.println("DTI: Proxy authentication is not required.");
		return false;
	}

	public static boolean authenticate(String transportId, String username, String password) {
		// The credentials are set before the check so that its ping carries them; if
		// authentication is still demanded, they are cleared again.
		server.setProxyCredentials(username, password);
		if (requiresProxyAuth(transportId)) {
			server.setProxyCredentials(null, null);
			return false;
		}
		return true;
	}

	public static void setDomain(String domain) {
		server.setDomain(domain);
	}

	public static ServerConnection openSession(String transportId) {
		return connectSession(server, transportId);
	}

	private static ServerConnection connectSession(RemoteServer server, String transportId) {
		try {
			ServerConnection ss = server.createSession();
			ss.resumeSession(transportId);
			return ss;
		} catch (Throwable ex) {
			// Any failure, checked or not, is rethrown as a plain Exception naming the shared
			// server's config and the cause's message.
			throw sneakyThrow(new Exception("Failed to connect to " + ConnectionProbe.server.config()
					+ ": " + ex.getMessage()));
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
