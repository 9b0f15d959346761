/*
 * Hands submitted tasks, in order, from a single background thread to TaskExecutorPool. submit
 * only queues a task and wakes the loop; nothing is dispatched until startDispatcher has started
 * the thread. stopDispatcher clears the running flag and wakes the loop so it exits. All queue
 * access goes through the one static instance's lock.
 */
package archive;

import java.util.LinkedList;

/**
 * (Responsible for dispatching queued tasks to an execution pool).
 *
 */
public class TaskDispatcher implements Runnable {

    private boolean running;
    private LinkedList queue;

    /**
     * The only instance used by the static methods; it is created at class load with running
     * already true.
     */
    private static TaskDispatcher instance = new TaskDispatcher();

    public TaskDispatcher() {

        super();

        this.queue = new LinkedList();
        this.running = true;
    }

    /**
     * Launch the task dispatcher thread.
     */
    public static void startDispatcher() {

        // Only this call creates a thread; tasks submitted earlier stay queued until the loop
        // runs.
        new Thread(instance, "DTI Dispatcher").start();
    }

    /**
     * The static lock is on the class, while shutdown takes the instance lock, which run releases
     * only inside wait().
     */
    public static synchronized void stopDispatcher() {

        instance.shutdown();
    }

    private synchronized void shutdown() {

        this.running = false;

        notifyAll();
    }

    public static void submit(AsyncTask t) {

        instance.enqueue(t);
    }

    private synchronized void enqueue(AsyncTask t) {

        this.queue.add(t);

        // Wakes run if it is waiting on an empty queue.
        notifyAll();
    }

    /**
     * Holds the instance lock for the whole loop except while waiting, so enqueue and shutdown
     * block until the queue has been drained.
     */
    @Override
    public synchronized void run() {

        System.out.println("DTI: Task Dispatcher: running..");

        while (this.running) {

            if (this.queue.isEmpty()) {

                try {
                    wait();
                } catch (Throwable t) {
                    System.out.println("Wait failed: " + t.getMessage());
                }

            } else {

                System.out.println("DTI: Task Dispatcher: remove from queue ..");

                try {

                    // Tasks leave first-in first-out. A failure while handing one to the pool is
                    // logged, that task is dropped, and the loop continues.
                    AsyncTask t = (AsyncTask) this.queue.remove();

                    System.out.println("DTI: Task Dispatcher: submitting for execution ..");

                    TaskExecutorPool.execute(t);

                    System.out.println("DTI: Task Dispatcher: submitted");

                } catch (Throwable t) {

                    System.out.println("DTI: Task Dispatcher: submit failed: " + t.getMessage());
                    t.printStackTrace();
                }
            }
        }

        // Resets the flag so a thread started later by startDispatcher runs its loop again; tasks
        // still queued at stop stay in the queue.
        this.running = true;

        System.out.println("DTI: Task Dispatcher: no longer running");
    }
}
