/*
 * Takes runnables: submit returns an object, and execute passes a context along.
 */
package archive;

public interface TaskSink {
    public Object submit (Runnable task);

    public void execute (Runnable task, Object context);
}
