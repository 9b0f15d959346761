package arc.mf.client.future;

/**
 * A minor extension to DerivativeFuture that holds a boolean result
 * based on a whether the 'past()' future raises an error or not.
 *
 * If there is no error, the derivative is true and vice versa.
 * 
 * @param <T>
 */
public class DerivativeBooleanFuture<T> extends DerivativeFuture<T,Boolean> {

    @Override
    protected void doFutureWork() throws Throwable {
        // An error in the past becomes false instead of being passed on; success becomes true.
        if (past().error()==null) {
            setResult(true);
        } else {
            setResult(false);
        }

    }

}
