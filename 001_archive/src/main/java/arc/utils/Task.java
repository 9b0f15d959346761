package arc.utils;

import archive.Clocks;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract unit of work whose execution status and timing are tracked.
*/
public abstract class Task implements Runnable {

    /**
     * Runs the task. Do not override this method. Implement doRun instead.
     */
    public final void run() {
        execute();
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName() + "" + getId();
    }


    public interface State {
        public static final int queued = 1;
        public static final int running = 2;
        public static final int finished = 3;
        public static final int cancelling = 4;
        public static final int cancelled = 5;
        public static final int error = 6;
    }

    /**
     * Attempt to atomically set the status of the task. If expected is greater than 0 and the
     * current status differs from it, the status is left unchanged.
     * @param status the new task status
     * @param expected if greater than 0, the expected current status
     * @return true if the set was successful, else false
     */
    public synchronized boolean setStatus(int status, int expected) {
        if (expected > 0 && this.status != expected) {
            return false;
        }

        this.status = status;

        switch (this.status) {
            case Task.State.queued:
                queuedTime = Clocks.currentMillis();
                break;
            case Task.State.running:
                startTime = Clocks.currentMillis();
                break;
            case Task.State.finished:
            case Task.State.cancelled:
            case Task.State.error:

                finishTime = Clocks.currentMillis();

                if (retainCount == 0) {
                    unregister(this);
                }

                break;
        }

        notifyAll();
        return true;
    }

    /**
     * Get the current task, possibly null
     */
    public static Task getCurrent() {
        return (Task) currentTask.get();
    }

    /**
     * Attempt to execute the task now, skipping it if shouldRun declines.
     *
     * @return false if the task could not move from queued to running, else true
     */
    private boolean execute() {
        boolean result = false;

        boolean finished = false;

        try {
            if (!shouldRun()) {
                return true;
            }

            finished = true;

            if (!setStatus(Task.State.running, Task.State.queued)) {
                return false;
            }

            // remember the enclosing task so it can be restored afterwards
            Task parent = getCurrent();

            try {
                currentTask.set(this);

                doRun();

            } catch (Throwable e) {
                setError(e);

            } finally {
                if (getStatus() == Task.State.cancelling) {
                    setStatus(Task.State.cancelled, 0);
                } else {
                    if (getError() == null) {
                        setStatus(Task.State.finished, 0);
                    } else {
                        setStatus(Task.State.error, 0);
                    }
                }

                currentTask.set(parent);
            }

            result = true;

        } catch (Throwable t) {
            setError(t);
            return true;

        } finally {
            if (finished) {
                onFinish();
            }
        }

        return result;
    }


    /**
     * Allows a client task to request conditional execution.
     */
    protected boolean shouldRun() {
        return true;
    }

    protected void onFinish() {

    }

    /**
     * Records an exception or error thrown during execution.
     */
    public void setError(Throwable e) {
        error = e;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Called by execute to run the target task
     */
    protected abstract void doRun();


    public static synchronized void unregister(Task task) {
        activeTasks.remove(Long.valueOf(task.getId()));
    }

////////////////////////////////////////////////////////////////////////
//
// static state
//
////////////////////////////////////////////////////////////////////////

    /**
     * Static thread-safe pointer to the current task for access to task parent during execution
     */
    private static ThreadLocal currentTask = new ThreadLocal();

    private static ThreadLocal currentScope = new ThreadLocal();
    private static long nextId = 1;
    private static Map activeTasks = new HashMap();

////////////////////////////////////////////////////////////////////////
//
// internal state
//
////////////////////////////////////////////////////////////////////////

    private long id;
    private String name;
    private volatile int status;
    private long queuedTime;
    private long startTime;
    private long finishTime;
    private Throwable error;
    private long retainCount;
}
