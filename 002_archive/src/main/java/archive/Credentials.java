package archive;

/**
 * The logon credentials of a session: domain, user and password, or a token that replaces them.
 * A session hands a copy to each duplicate it creates.
 */
public class Credentials {

	private final String domain;
	private final String user;
	private final String password;
	private final String token;

	/**
	 * Copies the four references; Strings cannot change, so the copy and the original share
	 * nothing that can.
	 */
	public Credentials (Credentials other) {
		this.domain = other.domain;
		this.user = other.user;
		this.password = other.password;
		this.token = other.token;
	}

	public String getDomain() { return this.domain; }

	public String getUser() { return this.user; }

	public String getPassword() { return this.password; }

	public String getToken() { return this.token; }
}
