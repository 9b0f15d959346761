/*
 * Converts this object to the type named by the given Class token.
 */
package arc.mf.client.util;

public interface CanTransformTo<T> {

	public T transformTo(Class<T> type);
	
}
