package arc.http;

public class HttpRequest$ExShellArgumentSyntax extends Exception {

	/**
	 * The message carries the raw argument value and the cause text.
	 */
	public HttpRequest$ExShellArgumentSyntax(String name, String value, String cause) {
		super("Error in URL arguments. Expected valid shell syntax for argument named, '" + name + "'. Found: '" + value + "': Cause: "
				+ cause);
	}
}
