package archive;

/**
 * (Thread local holder).
 *
 */
public class ThreadLocalHolder {

    /**
     * Each thread sees its own value, null until set.
     */
    private static ThreadLocal contextHolder = new ThreadLocal();
}
