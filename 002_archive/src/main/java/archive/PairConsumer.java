/*
 * Callback interface receiving two objects in each accept call.
 */
package archive;

public interface PairConsumer {
	public void accept(Object a, Object b);
}
