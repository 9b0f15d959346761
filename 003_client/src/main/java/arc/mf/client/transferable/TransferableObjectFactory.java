/*
 * Rebuilds an object from its saved state; the registry selects it by type.
 */
package arc.mf.client.transferable;

public interface TransferableObjectFactory {

	public TransferableObject create(TransferableState s);
}
