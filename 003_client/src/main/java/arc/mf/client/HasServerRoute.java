package arc.mf.client;

/**
 * Interface to mark objects as being tied to a server.
 * 
 */
public interface HasServerRoute {

	/**
	 * Returns the server the object is tied to.
	 * 
	 * @return the server.
	 */
	ServerRoute serverRoute();
}
