package arc.mf.client.future;

/**
 * A future that can be 'completed' with a result at some future 
 * time through its completeWith method.
 *
 * @param <T> Result type
 */
public class CompletableFuture<T> extends Future<T> {
    

    /**
     * Completes this future with the given result.
     * 
     * @param r
     *                The result
     */
    public void completeWith(T r) {
        setResult(r);
    }


    /**
     * Running does nothing; the result arrives only through completeWith.
     */
    protected void doFutureWork() {
        // nothing to do as we are completed externally.
    }
}
