/*
 * A Future whose pending work can be aborted, reporting the outcome to a listener.
 */
package arc.mf.client.future;

public abstract class AbortableFuture<T> extends Future<T> {

    protected abstract void doAbortFutureWork(FutureAbortListener l);
}
