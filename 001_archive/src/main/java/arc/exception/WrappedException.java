package arc.exception;

/**
 * Unchecked carrier of a checked exception, as made by Exceptions.unchecked; the original is the
 * cause.
 */

public class WrappedException
    extends RuntimeException
{
    public WrappedException(Throwable wrappedException)
    {
        // The message is taken from the wrapped exception; a null argument throws
        // NullPointerException.
        super(wrappedException.getMessage(), wrappedException);
    }
}
