package arc.http;

import archive.Base64;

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
}
