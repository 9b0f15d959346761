package arc.mf.client.future;

/**
 * Derived from a Future in order to build a linear chain of futures.
 * Cannot have an input other than the initial future.
 *
 * @param <P> Past Future type
 * @param <T> Type of this Future
 */
public abstract class DerivativeFuture<P,T> extends Future<T> {

    private Future<P> _past;
    
    
    public Future<P> past() {
        return _past;
    }
    
    /**
     * This can only be called once on the past future -- i.e. A single
     * past input only.
     */
    protected void setPast(Future<P> past) {
        // A second call throws, even when it passes the same future.
        if (_past != null) {
            throw new AssertionError("A derivative future can only have one past");
        } else {
            _past = past;
        }
    }

    
    protected boolean pastHasArrived() {
        // A future with no past is ready to run at once.
        if (_past == null) {
            // Must a root derived future, simply go regardless
            return true;
        } else {
            return _past.hasArrived();
        }
    }    
}
