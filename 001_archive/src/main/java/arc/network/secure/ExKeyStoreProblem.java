package arc.network.secure;

/**
 * A key store could not be read, loaded or turned into key and trust managers. Unchecked, so it
 * can be thrown without being declared; the original failure is kept as the cause.
 */
public class ExKeyStoreProblem extends RuntimeException {
    /**
     * The message and cause are passed to RuntimeException unchanged.
     */
    public ExKeyStoreProblem(String message, Throwable cause) {
        super(message, cause);
    }
}
