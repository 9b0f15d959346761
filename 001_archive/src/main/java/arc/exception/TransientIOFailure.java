/*
 * An IOException subclass that marks a failure as transient. Every message starts with "Transient
 * I/O failure: ".
 */
package arc.exception;

import java.io.IOException;

/**
 * Helper class to identify transient I/O failures.
 */

public class TransientIOFailure 
    extends IOException
{
    public TransientIOFailure(Throwable wrappedException)
    {
        // The message comes from the wrapped exception, which is kept as the cause.
        super("Transient I/O failure: " + wrappedException.getMessage(),
              wrappedException);
    }

    public TransientIOFailure(String desc, Throwable wrappedException)
    {
        super("Transient I/O failure: " + wrappedException.getMessage(),
              wrappedException);
    }

    public TransientIOFailure(String desc)
    {
        super("Transient I/O failure: " + desc);
    }
}
