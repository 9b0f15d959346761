package arc.mf.client;

import archive.ServerConfig;
import arc.exception.TransientIOFailure;

public class RemoteServer$ExConnect extends TransientIOFailure {
    public RemoteServer$ExConnect( ServerConfig config, Throwable e ) {
        super( buildMessage( config, e ), e );
    }

    /**
     * For example: "Cannot connect to server h using port 443: refused". The cause text is left
     * out when e is null.
     */
    private static String buildMessage( ServerConfig config, Throwable e ) {
        String msg = "Cannot connect to server " + config.getHost();
        msg += " using port " + config.getPort();
        if ( e != null ) {
            msg += ": " + e.getMessage();
        }
        return msg;
    }
}
