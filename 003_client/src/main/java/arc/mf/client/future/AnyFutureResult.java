/*
 * Funnels both outcomes of a future into a single any() callback; error always returns false.
 */
package arc.mf.client.future;

public abstract class AnyFutureResult<T> implements FutureResultOrError<T> {

    public final void result(T r) {
        any();
    }

    public final boolean error(Throwable e) {
        any();
        return false;
    }

    protected abstract void any();
}
