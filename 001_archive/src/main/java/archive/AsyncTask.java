package archive;

import java.io.IOException;

/**
 * Task which is executed asynchronously.
 * <p>
 * Subclasses must provide a name, and implement a <code>doWork()</code> method to be executed asynchronously.
 * <p>
 * Users of this class may schedule the work and continue, retrieving the result later, or they may schedule
 * and block until the work is done.
 * 
 */
public abstract class AsyncTask {

    private boolean started;
    private boolean done;
    private Throwable failure;
    private String result;

    public AsyncTask() {

        this.started = false;
        this.done = false;
        this.failure = null;
        this.result = null;
    }

    public synchronized boolean isDone() {
        return this.done;
    }

    private synchronized void awaitDone() {

        if (this.failure != null) {
            throw toThrow(this.failure);
        }

        while (!this.done) {

            try {
                wait();
            } catch (Throwable t) {
                // Ignore.
            }

            if (this.failure != null) {
                throw toThrow(this.failure);
            }
        }
    }

    public synchronized void schedule() {

        if (!this.started) {

            this.started = true;

            TaskDispatcher.submit(this);
        }
    }

    public synchronized void scheduleAndWait() {

        schedule();

        awaitDone();
    }

    public synchronized String getResult() {

        scheduleAndWait();

        return this.result;
    }

    private synchronized void setResult(String result) {

        this.result = result;
        this.done = true;

        notifyAll();
    }

    private synchronized void setFailure(Throwable failure) {

        this.failure = failure;

        notifyAll();
    }

    /**
     * (Should only be called from TaskExecutor).
     */
    public final void execute() {

        try {

            System.out.println("RUNNING TASK: " + getName());

            final String result = doWork();

            System.out.println("COMPLETED: " + result);

            setResult(result);

        } catch (Throwable exception) {

            System.out.println("ERROR: " + exception.getMessage());
            exception.printStackTrace();

            setFailure(exception);
        }
    }

    public abstract String getName();

    protected abstract String doWork() throws IOException;

    /**
     * Rethrows the given throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException toThrow(Throwable t) throws T {
        throw (T) t;
    }
}
