package archive;

public class ContextHolder {

    // Holds a per-thread context.
    
    private static ThreadLocal context = new ThreadLocal();

    // Swaps the current context for the given one, returning the previous
    // one.

    public static ItemListener2 swapContext (ItemListener2 context) {
        ItemListener2 old = (ItemListener2)(ContextHolder.context.get());
        ContextHolder.context.set(context);
        return old;
    }

    public static ItemListener2 getContext () {
        return (ItemListener2)(ContextHolder.context.get());
    }

    // Per-thread Listener context, kept apart from the ItemListener2 one
    // above because the two types are unrelated.

    private static ThreadLocal current = new ThreadLocal();

    // Sets the current Listener, returning the previous one.

    public static Listener setCurrent (Listener newContext) {
        Listener old = (Listener)(current.get());
        current.set(newContext);
        return old;
    }

    public static Listener getCurrent () {
        return (Listener)(current.get());
    }
}
