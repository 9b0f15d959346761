package archive;

import java.io.IOException;

/**
 * Told by NetworkServer.start which ports it has bound, before it starts accepting connections.
 */
public interface PortListener {

    /**
     * @param port       the insecure port
     * @param securePort the secure port, or -1 when no secure port was opened
     */
    public void onPortsBound(int port, int securePort) throws IOException;

}
