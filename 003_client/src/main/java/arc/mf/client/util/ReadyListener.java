/*
 * Callback given a value of type T once it is ready.
 */
package arc.mf.client.util;

public interface ReadyListener<T> {

	public void ready(T value);
}
