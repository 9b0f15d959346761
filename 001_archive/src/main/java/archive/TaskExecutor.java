package archive;

/**
 * Task executor which can be assigned a task at any one time.
 * <p>
 * Enable tasks to be submitted to a pool of executors. Executors can be allocated on
 * the fly to meet load, allowing that the pool can grow to any number.
 * 
 */
public class TaskExecutor implements Runnable {

    private boolean running;
    private AsyncTask currentTask;

    public TaskExecutor() {

        this.running = true;
        this.currentTask = null;
    }

    /**
     * Wakes this executor's thread; the pool assigns only to an executor that is idle or newly
     * started.
     */
    public synchronized void assign(AsyncTask job) {

        this.currentTask = job;

        notifyAll();
    }

    @Override
    public final synchronized void run() {

        while (this.running) {

            if (this.currentTask == null) {

                try {
                    // Interrupted or spurious wake-ups loop back and check the task again.
                    wait();
                } catch (Throwable t) {
                }

                continue;
            }

            final String name = this.currentTask.getName();

            System.out.println("DTI: Task Executor: executing: " + name);

            try {

                this.currentTask.execute();

                // Cleared before release so the pool gets this executor back only without a task.
                this.currentTask = null;

                TaskExecutorPool.releaseExecutor(this);

                System.out.println("DTI: Task Executor: completed: " + name);

            } catch (Throwable t) {

                System.out.println("DTI: Task Executor: failed: " + name + ": " + t.getMessage());
                t.printStackTrace();

                this.currentTask = null;

                TaskExecutorPool.releaseExecutor(this);
            }
        }
    }
}
