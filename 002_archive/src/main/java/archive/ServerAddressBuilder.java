/*
 * Collects endpoint settings through chained setters and builds a ServerAddress from them.
 * Defaults are timeout 0, enabled, unencrypted, proxy on and no path.
 */
package archive;

import java.util.List;

public class ServerAddressBuilder {

    // Each server address has the following properties:
    private List addresses;
    private String hostName;
    private int port;
    private int timeout = 0;
    private boolean enabled = true;
    private String path = null;
    private boolean encrypted = false;
    private boolean proxy = true;

    public ServerAddressBuilder() {}

    public ServerAddressBuilder setHostName(String name) {
        this.hostName = name;
        return this;
    }


    public ServerAddressBuilder setPort(int value) {
        // Checked only when assertions are enabled; otherwise any value, including 0 or a negative
        // number, is stored.
        assert value > 0: "Not a valid port number";
        this.port = value;
        return this;
    }

    public ServerAddressBuilder setTimeout(int value) {
        this.timeout = value;
        return this;
    }

    /**
     * Sets both enabled and encrypted from the protocol, so whichever of this and setEncrypted
     * runs last decides the encryption flag.
     */
    public ServerAddressBuilder setOptions(Protocol protocol) {
        this.enabled = protocol.isWeb();
        this.encrypted = protocol.isSecure();
        return this;
    }

    public ServerAddressBuilder setEncrypted(boolean flag) {
        this.encrypted = flag;
        return this;
    }

    /**
     * Requires exactly one of addresses and hostName: neither or both throws a RuntimeException.
     */
    public ServerAddress build() {
        if ((this.addresses == null) && (this.hostName == null)) {
            throw new RuntimeException(
                "One of address or hostname must be specified."
            );
        }
        if ((this.addresses != null) && (this.hostName != null)) {
            throw new RuntimeException(
                "Only one of address or hostname can be specified."
            );
        }

        return new ServerAddress(
            this.addresses,
            this.hostName,
            this.port,
            this.timeout,
            this.enabled,
            this.path,
            this.encrypted,
            this.proxy
        );
    }
}

// EOF
