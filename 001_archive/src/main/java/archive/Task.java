package archive;

/**
 *  An asynchronous operation.
 */
public class Task
implements Handle
{
    /** Owner. */
    private ServerSession owner;

    /** Delay. */
    private long delay;

    /** Has the task finished. */
    private boolean finished;

    protected Task(ServerSession owner, long delay)
    {
        this.owner = owner;
        this.delay = delay;
        // A new task always starts unfinished; only this class can set finished.
        this.finished = false;
    }

    /** Is the task finished. */
    public boolean isFinished()
    {
        return finished;
    }
}
