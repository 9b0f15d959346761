/*
 * A callback pair: the value returned by beforeTask is handed back to afterTask for the same task.
 */
package archive;

public interface ThreadHook {
    void afterTask(Runnable runnable, Object obj);

    Object beforeTask(Runnable runnable);
}
