/*
 * Callback with no arguments that the task runs when it fails or is aborted.
 */
package archive;

public abstract interface ExecuteCallback {

    public abstract void invoke();

}
