package archive;

import arc.network.HostAddress;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * One server endpoint, given either as resolved addresses or as a host name resolved lazily on
 * first use.
 */
public class ServerAddress {

	private final String hostName;
	private List addresses;
	private long blockedUntil[];
	private Throwable lastError;
    private final int port;
    private final int timeout;
    private final boolean enabled;
    private final String path;
    private final boolean encrypted;
    private final boolean proxy;

    public ServerAddress (
        List addresses,
        String hostName,
        int port,
        int timeout,
        boolean enabled,
        String path,
        boolean encrypted,
        boolean proxy
    ) {
        // Setup hostname and address.
        if ( (hostName == null)
            && (addresses != null) && (addresses.isEmpty() == false)
        ) {
            hostName = ((InetAddress)addresses.get(0)).getHostName();
        }
    	this.hostName = hostName;
    	// An empty list becomes null so that resolution is attempted later.
    	this.addresses =
    	    (addresses == null) ?
    	        null : (addresses.isEmpty() ? null : addresses);

    	// Simple assignments:
        this.port = port;
        this.timeout = timeout;
        this.enabled = enabled;
        this.path = path;
        this.encrypted = encrypted;
        this.proxy = proxy;
    }

    public InetSocketAddress getSocketAddress(int i)
       throws HostAddress.ExHostUnknown {
    	return new InetSocketAddress(this.getAddress(i), this.port);
    }

    public synchronized int size() throws HostAddress.ExHostUnknown {
    	// This may resolve the host name, which can block up to the timeout or throw when the host
    	// is unknown.
    	List tAddresses = this.resolveAddresses();
    	if (tAddresses == null) {
    		return 0;
    	} else {
    	    return tAddresses.size();
    	}
    }

    private synchronized List resolveAddresses()
        throws HostAddress.ExHostUnknown {
    	if (this.addresses == null) {
    		// Attempt to resolve the given string.
    		this.addresses = HostAddress.resolve(
    			this.timeout, this.hostName
    		);
    	}

    	// The block table is sized once after resolution; it has one slot per address, and 0 means
    	// not blocked.
    	if ((this.addresses != null) && (this.blockedUntil == null)) {
        	// Allocate a blocking list:
    		this.blockedUntil = new long[this.addresses.size()];
    		for (int i=0;i<this.blockedUntil.length;i++) {
    			this.blockedUntil[i] = 0;
    		}
    	}
    	return this.addresses;
    }

    public synchronized InetAddress getAddress(int i)
        throws HostAddress.ExHostUnknown {
    	List tAddresses = this.resolveAddresses();
    	if (tAddresses == null) {
    		return null;
    	} else {
    	    // The index must be below size(); it is not range-checked here.
    	    return (InetAddress)tAddresses.get(i);
    	}
    }

    /**
     * Before resolution nothing is blocked.
     */
    public synchronized boolean isBlocked(int i) {
		if (this.blockedUntil == null) {
			return false;
		}
    	if (this.blockedUntil[i] != 0) {
    		return true;
    	}
    	return false;
    }

    /**
     * Returns true when the block time lies before the given time; an unset slot of 0 counts as
     * expired for any positive time.
     */
    public synchronized boolean isExpired(int i,long time) {
    	if (this.blockedUntil == null) {
    		return false;
    	}
    	return (this.blockedUntil[i] < time);
    }

    public synchronized void setBlockedUntil(int i,long time) {
    	if (this.blockedUntil == null) {
            return;
    	}
    	this.blockedUntil[i] = time;
    }


    public synchronized void clearBlock(int i) {
    	// Unlike the other block methods this has no null guard, so it requires the addresses to
    	// be resolved first.
    	this.blockedUntil[i] = 0L;
    	this.lastError = null;
    }

    public Throwable getLastError() {
    	return this.lastError;
    }

    public void setLastError(Throwable t) {
    	this.lastError = t;	
    }
    
    /**
     * Returns the host name, or null.
     * 
     * @return Host name.
     */
    public String getHostName2() {
        return this.hostName;
    }

    /**
     * Returns the address string.
     * 
     * @return Address string.
     */
    public String getHostAddressString() {
        // Before resolution this falls back to the host name.
        if (this.addresses == null) {
            return this.getHostName2();
        }
        return ((InetAddress)this.addresses.get(0)).toString();
    }

    /**
     * Returns the port.
     * 
     * @return Port.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Returns the connection state.
     * 
     * @return State (0=disabled, 1=enabled, 2=enabled and encrypted)
     */
    public int getState() {
        int state = 0;
        if (this.enabled) {
            if (this.encrypted) {
                state = 2;
            } else {
                state = 1;
            }
        }
        return state;
    }

    /**
     * Returns the enabled flag.
     * 
     * @return Enabled flag.
     */
    public boolean isEnabled() { return this.enabled; }

    /**
     * Returns whether encryption is enabled.
     * 
     * @return Encrypted flag.
     */
    public boolean isEncrypted() { return this.encrypted; }
    
    /**
     * Returns the proxy flag.
     * 
     * @return Proxy flag.
     */
    public boolean isProxy() { return this.proxy; }
    
    /**
     * Returns the path component.
     * 
     * @return Path string.
     */
    public String getPath() { return this.path; }

    /*
     * The names RemoteConnection uses for the members above.
     */

    /** Same as getHostName2. */
    public String getHost() { return this.getHostName2(); }

    /** The first address of the endpoint. */
    public InetAddress address() throws HostAddress.ExHostUnknown { return this.getAddress(0); }

    /** The endpoint as a web address. */
    public URL url() throws MalformedURLException {
        return new URL(this.encrypted ? "https" : "http", this.getHostName2(), this.port, "/");
    }

    /**
     * The same endpoint reached over the other Internet Protocol version (4 or 6): the host's
     * addresses of that version.
     */
    public ServerAddress withProtocol(int version) throws UnknownHostException {
        List of = new ArrayList();
        for (InetAddress a : InetAddress.getAllByName(this.hostName)) {
            if ((version == 4) == (a instanceof Inet4Address)) {
                of.add(a);
            }
        }
        return new ServerAddress(of, this.hostName, this.port, this.timeout, this.enabled, this.path,
            this.encrypted, this.proxy);
    }

    /** Same as isEncrypted. */
    public boolean isSsl() { return this.isEncrypted(); }

    /** Same as isEnabled: a web address, so messages travel wrapped in HTTP. */
    public boolean isNativeNetwork() { return this.isEnabled(); }

    /** Same as getState: the HTTP protocol code, 1 plain and 2 encrypted. */
    public int getMaxAttempts() { return this.getState(); }

    /** Same as isProxy. */
    public boolean isVerifyPeer() { return this.isProxy(); }

    /** Same as getPath. */
    public String getDefaultSessionKey() { return this.getPath(); }

    /** Same as size. */
    public int getAddressCount() throws HostAddress.ExHostUnknown { return this.size(); }

    /** Same as isBlocked. */
    public boolean isDisabled(int i) { return this.isBlocked(i); }

    /** Same as clearBlock. */
    public void clearFailure(int i) { this.clearBlock(i); }

    /** Same as setLastError. */
    public void recordError(Throwable t) { this.setLastError(t); }

    /** Same as setBlockedUntil. */
    public void markFailed(int i, long time) { this.setBlockedUntil(i, time); }

    /** Same as isExpired. */
    public boolean tryAddress(int i, long time) { return this.isExpired(i, time); }

    /** Same as getLastError. */
    public Throwable takeError() { return this.getLastError(); }

    @Override
    public boolean equals(Object object) {
        // same ref?
        if (this == object) {
            return true;
        }

        // Exact class match, so subclasses are never equal to this class.
        if ((object == null) || (this.getClass() != object.getClass())) {
            return false;
        }
        ServerAddress that = (ServerAddress)object;

        // Addresses are part of equality, so two objects can differ before and after one of them
        // resolves.
        return (
            ObjectUtils.equalsNullSafe(this.addresses, that.addresses)
            && ObjectUtils.equalsNullSafe(this.hostName, that.hostName)
            && this.port == that.port
            && this.timeout == that.timeout
            && this.proxy == that.proxy
            && this.encrypted == that.encrypted
            && this.enabled == that.enabled
            && ObjectUtils.equalsNullSafe(this.path, that.path)
        );
    }

    @Override
    public int hashCode() {
        if (this.hostName == null) {
            if (this.addresses == null) {
                return 0;
            } else {
                return ((InetAddress)this.addresses.get(0)).hashCode();
            }
        } else {
            return this.hostName.hashCode();
        }
    }

    /**
     * Returns a string representation of this address.
     */
    @Override
    public String toString() {
        return (
            "[host="+this.getHostName2()
            + ", port="+this.getPort()
            + ", encrypted="+this.isEncrypted()
            + "]"
        );
    }

}

// EOF
