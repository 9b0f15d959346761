package archive;

/**
 * A user's credentials for an HTTP proxy, as given to route.proxy.credentials.set; save keeps them
 * beyond the agent's run.
 */
public class ProxyCredentials {

	private final String user;
	private final String password;
	private final boolean save;

	public ProxyCredentials(String user, String password, boolean save) {
		this.user = user;
		this.password = password;
		this.save = save;
	}

	public String getUser() {
		return this.user;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isSaved() {
		return this.save;
	}
}
