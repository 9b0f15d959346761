package arc.mf.client;

import archive.ServerAddress;
import arc.exception.TransientIOFailure;

/**
 * Exception indicating a connection failure.
 *
 *
 */
public class RemoteServer$ExConnect extends TransientIOFailure{
    public RemoteServer$ExConnect(ServerAddress config, Throwable cause){
        super(createMessage(config, cause), cause);
    }

    /**
     * The message names the configured host and port, and appends the cause's message when a cause
     * is given.
     */
    private static String createMessage(ServerAddress config, Throwable cause){
        String message = "Cannot connect to server " +
                config.getHostAddressString() + " using port " + config.getPort();
        if (cause!=null){
            message += ": " + cause.getMessage();
        }

        return message;
    }
}
