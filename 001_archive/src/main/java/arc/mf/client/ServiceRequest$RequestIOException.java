package arc.mf.client;

import java.io.IOException;

/**
 * Keeps the cause in its own field and returns it from getCause.
 */
public class ServiceRequest$RequestIOException extends IOException {
    private Throwable cause;

    public ServiceRequest$RequestIOException( String msg, Throwable cause ) {
        super( msg );
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
