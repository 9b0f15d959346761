/*
 * Handler that just holds the server connection given at construction.
 */
package archive;

public class SessionHolder implements Handler {

	private ServerConnection session;

	public SessionHolder(ServerConnection session) {
		this.session = session;
	}

}
