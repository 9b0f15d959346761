package archive;

/**
 * A host name and a port as given to route.create; -1 means no port was given.
 */
public class HostPort {

	private final String host;
	private final int port;

	/**
	 * Host and port are kept as given, unchecked.
	 */
	public HostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}
}
