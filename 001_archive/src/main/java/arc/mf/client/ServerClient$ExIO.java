package arc.mf.client;

import arc.exception.TransientIOFailure;

/**
 * All messages share the "Communication error with server" prefix; the cause is appended when one
 * is given.
 */
public class ServerClient$ExIO extends TransientIOFailure {
    public ServerClient$ExIO() {
        super( "Communication error with server" );
    }

    public ServerClient$ExIO( String cause ) {
        super( "Communicaton error with server: " + cause );
    }

    public ServerClient$ExIO( Throwable e ) {
        super( "Communication error with server", e );
    }
}
