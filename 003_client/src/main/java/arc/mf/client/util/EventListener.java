/*
 * Receives each Emitted event delivered for its registered type.
 */
package arc.mf.client.util;

public interface EventListener<T> {
	void onEvent(Emitted<T> event);
}
