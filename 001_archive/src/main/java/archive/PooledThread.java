/*
 * A worker thread that adds itself to a static list when created and hands all its work to its
 * TaskRunner. execute passes a task to the runner, and run loops inside the runner. The runner
 * sets the running flag around each task. ThreadPool clears the cache map when it hands an idle
 * thread out again.
 */
package archive;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PooledThread extends Thread {
    /**
     * An optional callback that the runner calls before and after each task when it is non-null.
     */
    static ThreadHook hook;
    private static Vector pool = new Vector();
    private Map cache = new HashMap();
    private TaskRunner runner = null;
    private volatile boolean running;
    private CallTrace context;

    public PooledThread() {
        this.runner = new TaskRunner(this);
        this.running = false;
        this.context = null;
        synchronized (pool) {
            pool.add(this);
        }
    }

    protected void clearCache() {
        this.cache.clear();
    }

    public void execute(Runnable task) {
        this.runner.setTask(task);
    }

    @Override
    public final void run() {
        this.runner.run();
    }

    @Override
    public String toString() {
        return ThreadFormatter.describe(this);
    }

    void setRunning(boolean mode) {
        this.running = mode;
    }
}
