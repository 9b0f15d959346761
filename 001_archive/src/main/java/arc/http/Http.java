package arc.http;

import archive.Base64;

import java.io.IOException;

/**
 * Helpers for the Http protocol.
 */
public class Http {
	

	/**
	 * Builds the Base64 encoded "user[@domain]:password" token.
	 */
	static public String createAuthToken(String domain,String user, String password) {
		// With a domain the token takes the form "user@domain:password"; a null domain leaves just
		// "user:password".
		if(domain != null) {
			user += "@"+domain;
		} 
		
		String userNamePass = user + ":" + password;
		return Base64.encode(userNamePass);

	}

	/**
	 * The server answered with an HTTP error status. The message holds the status code, the
	 * reason phrase and the response body, when there is one.
	 */
	public static class ExError extends IOException {
		public ExError(int code, String reason, String body) {
			super("HTTP error " + code + ": " + reason + ((body == null) ? "" : ": " + body));
		}
	}

	/**
	 * The proxy answered with status 407: it requires authentication.
	 */
	public static class ExProxyAuthenticationRequired extends IOException {
		public ExProxyAuthenticationRequired(String reason) {
			super("Proxy authentication required: " + reason);
		}
	}
}
