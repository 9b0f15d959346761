package archive;

/**
 * Whether the proxy to the server asks for credentials (ConnectionProbe.requiresProxyAuth), for
 * the page's session.
 */
public class ProxyAuthenticationCheck extends ProbeTask {

	private final String transportId;
	private boolean required;

	public ProxyAuthenticationCheck(String transportId) {
		this.transportId = transportId;
		this.required = false;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public String getDescription() {
		return "proxy-authentication-required";
	}

	@Override
	protected String doWork() {
		this.required = ConnectionProbe.requiresProxyAuth(transportId);
		return null;
	}
}
