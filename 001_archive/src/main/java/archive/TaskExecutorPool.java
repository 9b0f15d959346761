/*
 * Supplies a TaskExecutor for each task TaskDispatcher hands over. It reuses an idle executor when
 * one exists and otherwise starts a new executor thread. Executors push themselves back through
 * releaseExecutor after each task, whether it succeeded or failed.
 */
package archive;

import java.util.Stack;

/**
 * (Maintains a pool of executors, and distributes queued tasks across the pool).
 *
 */
public class TaskExecutorPool {

    /**
     * Idle executors, each with its own waiting thread; the most recently released one is reused
     * first.
     */
    private static Stack executorPool = new Stack();

    public static void execute(AsyncTask job) {

        acquireExecutor().assign(job);
    }

    /**
     * Never waits for an idle executor: when none is free, a new executor and thread are created,
     * so the pool grows with concurrent tasks and is never shrunk.
     */
    private static TaskExecutor acquireExecutor() {

        synchronized (executorPool) {

            if (executorPool.isEmpty()) {

                TaskExecutor executor = new TaskExecutor();

                new Thread(executor, "DTI Task Executor").start();

                return executor;

            } else {

                return (TaskExecutor) executorPool.pop();
            }
        }
    }

    /**
     * Called by TaskExecutor after every task, success or failure, before it waits for the next
     * assignment.
     */
    protected static void releaseExecutor(TaskExecutor executor) {

        synchronized (executorPool) {

            executorPool.push(executor);
        }
    }
}
