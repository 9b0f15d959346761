/*
 * Callback with no arguments that the task runs once it completes.
 */
package archive;

public abstract interface FinishCallback {

    public abstract void invoke();

}
