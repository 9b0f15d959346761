/*
 * Holds one Listener per thread in a ThreadLocal. setCurrent returns the previous value so the
 * caller can put it back afterwards.
 */
package archive;

public class ContextHolder {
    private static ThreadLocal current = new ThreadLocal();

    public static Listener setCurrent(Listener newContext) {
        Listener old = (Listener) current.get();
        current.set(newContext);
        return old;
    }

    public static Listener getCurrent() {
        return (Listener) current.get();
    }
}
