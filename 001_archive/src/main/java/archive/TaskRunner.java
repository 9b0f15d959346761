/*
 * Runs tasks for one PooledThread. setTask stores a task and wakes the waiting thread. run takes
 * one task at a time, calls the thread hook around it and then puts the thread back on
 * ThreadPool's idle stack. When takeTask returns null the loop ends and the thread is removed from
 * ThreadPool's list.
 */
package archive;

class TaskRunner implements Runnable {
    private Runnable task = null;
    private PooledThread owner;
    private boolean stopped = false;

    public TaskRunner(PooledThread owner) {
        this.owner = owner;
    }

    /**
     * There is only one pending slot, so a second setTask before the first task is taken replaces
     * it.
     */
    public synchronized void setTask(Runnable task) {
        this.task = task;
        notify();
    }

    @Override
    public void run() {
        boolean run = true;
        while (run) {
            Runnable task = takeTask();
            if (task == null) {
                break;
            }
            Object context = null;
            if (PooledThread.hook != null) {
                context = PooledThread.hook.beforeTask(task);
            }
            runTask(task);
            if (PooledThread.hook != null) {
                PooledThread.hook.afterTask(task, context);
            }
            // Recycling after each task makes the thread available again through
            // ThreadPool.obtain.
            ThreadPool.recycle(this.owner);
        }
        ThreadPool.remove(this.owner);
    }

    private synchronized Runnable takeTask() {
        // wait runs in a loop because a wakeup may come while no task is set. An interrupt or any
        // other throwable from wait is ignored.
        while (this.task == null) {
            try {
                wait();
            } catch (Throwable th) {
            }
            if (this.stopped) {
                return null;
            }
        }
        Runnable taskToRun = this.task;
        this.task = null;
        return taskToRun;
    }

    private void runTask(Runnable task) {
        this.owner.setRunning(true);
        // If task.run throws, the exception leaves run, so the steps after it are skipped:
        // resetting the running flag, afterTask, recycle and remove.
        task.run();
        this.owner.setRunning(false);
    }
}
