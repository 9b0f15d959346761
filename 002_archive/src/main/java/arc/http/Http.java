/*
 * Builds an HTTP Basic credential by Base64-encoding "user:password", with "@domain" added to the
 * user when a domain is given.
 */
package arc.http;

import archive.Base64Encoder;

public class Http {


    public static String encodeBasicAuth(String domain, String username, String password) {

	// Domain "d", user "u" and password "p" give "u@d:p" before encoding.
	if (domain != null) {
	    username = username+"@"+domain;
	}
	String strAuthenticate = username+":"+password;

	return Base64Encoder.encode(strAuthenticate);
    }
}
