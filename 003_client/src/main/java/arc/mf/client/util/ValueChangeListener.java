/*
 * Callback receiving the new value each time a watched value of type T changes.
 */
package arc.mf.client.util;

public interface ValueChangeListener<T> {

    public void valueChanged(T value);

}
