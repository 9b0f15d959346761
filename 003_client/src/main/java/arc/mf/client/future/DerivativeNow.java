package arc.mf.client.future;

/**
 * A DerivativeFuture that simply sets itself with the 
 * result of its 'past'.
 * 
 * <p> A Derived future has only one future input.
 *
 * @param <T> Type of input and final result
 */
public class DerivativeNow<T> extends DerivativeFuture<T,T> {
    
    @Override
    protected void doFutureWork() throws Throwable {
        // With no past the result is null; otherwise the past's result passes through unchanged.
        if (past() == null) {
            // no past, so no result
            setResult(null);
        } else {
            setResult(past().result());
        }
    }
}
