package archive;

/**
 * Wraps a session to be passed to the compiler as its handler.
 */
public class SessionHolder implements Handler {

	private ServerSession session;

	public SessionHolder(ServerSession session) {
		this.session = session;
	}

}
