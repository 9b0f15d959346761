package arc.mf.client.future;

/**
 * Has already attained the result before any 'then' statements.
 * Simply sets the result so that the thens can be immediacy executed.
 *
 * @param <T>
 */
public class CompletedFuture<T> extends Future<T> {
    
    private T _r;
    
    
    public CompletedFuture() {
        this(null);
    }
    
    public CompletedFuture(T r) {
        _r = r;
    }
    
    
    protected void doFutureWork() throws Throwable {
        // The result is fixed at construction; the no-argument constructor gives null.
        setResult(_r);
    }
}
