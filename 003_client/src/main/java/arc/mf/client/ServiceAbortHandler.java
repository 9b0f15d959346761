package arc.mf.client;

/*
 * A handler for the result of an abort request.
 */
public interface ServiceAbortHandler {

    public enum Outcome {
        /*
         * The request aborted
         */
        ABORTED,
        /*
         * The request completed before it could be aborted.
         */
        COMPLETED,
        /*
         * The request failed before it could be aborted.
         */
        FAILED,
        /*
         * The service does not yet support abort.
         */
        ABORT_NOT_SUPPORTED
    }

    /**
     * cause is non-null only for FAILED caused by a transport error, and null for every other
     * outcome.
     */
    public void abort(Outcome outcome, Throwable cause);

}
