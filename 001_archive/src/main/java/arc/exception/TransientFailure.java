package arc.exception;

/**
 * Helper class to identify transient failures, such as a refused connection during a service
 * call. The failed step may succeed when it is tried again.
 */

public class TransientFailure 
    extends Exception
{
    /**
     * A null wrappedException throws NullPointerException here; a wrapped message of null gives
     * "Transient failure: null".
     */
    public TransientFailure(Throwable wrappedException)
    {
        // Every message carries the same prefix so transient failures are recognisable.
        super("Transient failure: " + wrappedException.getMessage(),
              wrappedException);
    }
}
