package arc.mf.client.transferable;

/**
 * An object that can be transferred by way of its type and state.
 */
public interface TransferableObject {

	/**
	 * Returns the type of the transferable object to know how to instantiate it
	 * on the plugin side.
	 */
	public String transferableObjectType();

	/**
	 * Returns the state of the object.
	 */
	public TransferableState transferableState();
}
