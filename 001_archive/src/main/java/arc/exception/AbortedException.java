package arc.exception;

/**
 * Thrown when a copy or transfer is stopped because an abort was requested.
 */

public class AbortedException 
    extends RuntimeException
{
    /**
     * Takes no cause or detail; every instance carries the fixed message "Aborted".
     */
    public AbortedException()
    {
        super("Aborted");
    }
}
