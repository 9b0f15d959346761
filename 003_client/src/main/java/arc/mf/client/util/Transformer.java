/*
 * Wraps a conversion that may throw anything: transform calls doTransform and throws whatever
 * ThrowableUtil.rethrowAsUnchecked returns for a caught Throwable.
 */
package arc.mf.client.util;

public abstract class Transformer<I, O> {

    public O transform(I input) {

        try {
            return doTransform(input);
        } catch (Throwable t) {
            throw ThrowableUtil.rethrowAsUnchecked(t);
        }
    }

    protected abstract O doTransform(I input) throws Throwable;

}
