/*
 * Hands out PooledThread workers, reusing idle ones from a stack before starting new ones, and
 * keeps every started thread in a list. Threads come back through recycle after each task and
 * leave the list through remove when their loop ends. Every method synchronizes on the class.
 */
package archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ThreadPool {
    private static Stack idle = new Stack();
    private static List all = new ArrayList();
    private static int created = 0;
    private static boolean shutdown = false;

    public static synchronized PooledThread obtain() {
        PooledThread th;
        if (idle.size() > 0) {
            th = (PooledThread) idle.pop();
            // A reused thread's cache is cleared so that nothing carries over from its previous
            // task.
            th.clearCache();
        } else {
            th = new PooledThread();
            th.start();
            all.add(th);
            created++;
        }
        th.setName("Unnamed");
        return th;
    }

    protected static synchronized void recycle(PooledThread thread) {
        // Once shutdown is set, finished threads are no longer added back to the idle stack.
        if (!shutdown) {
            thread.setName("Pooled");
            idle.push(thread);
        }
    }

    /**
     * Synchronized, like the other methods that touch the shared lists.
     */
    protected static synchronized void remove(PooledThread thread) {
        all.remove(thread);
    }
}
