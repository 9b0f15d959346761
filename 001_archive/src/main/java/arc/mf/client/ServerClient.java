package arc.mf.client;

import arc.message.DimeRecord;
import archive.AbstractStream;
import archive.ConnectionPool;
import archive.RecordSource;
import archive.ServerSession;
import archive.SharedState;
import arc.message.DimeRecord.ExInvalidDIMEFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import archive.ServerError;
import archive.XmlElement;
import java.util.Collection;
import java.util.Iterator;

/**
* Base class for clients of a server. It keeps a static set of
* key/value properties and an optional pool of connections.
*/
public abstract class ServerClient {

	private static boolean initialized = false;

	/** Equivalent to environment in Unix shells */
	private static Map sessionProperties = new HashMap( 1 );

	private static SharedState sharedState = null;

	private static Map propertyStore = new HashMap();

	/** Identifier for this client */
	private String clientName;

	/**
	* Pool of connections used when I/O is enabled; null otherwise.
	*/
	private volatile ConnectionPool ioChannel;

	/**
	 * Read under the class lock.
	 */
	private static int activeCount = 0;

	public static synchronized int getActiveCount() {
		return activeCount;
	}

	/**
	* Source of ids; accessed only through the synchronized nextId.
	*/
	private static long idCounter = 1L;

	private static int pendingCount = 0;

    /**
     * Reads 1 KB blocks only while data is already available, so it may stop before the end of the
     * stream. All errors are swallowed.
     */
    private static void drainStream( AbstractStream s ) {
		byte[] block = new byte[ 1024 ];
		try {
			while ( s.available() > 0 ) {
				s.read( block ); // throw away
			}
		}
		catch ( Throwable t ) {
			// ignore
		}
	}

    /**
     * Discards every remaining record, whatever minCount is.
     */
    private static void drainRecords( int minCount, RecordSource r ) throws DimeRecord.ExInvalidDIMEFormat, IOException {
		while ( r.hasNext() ) {
			r.next().discard();
		}
	}

	public static SharedState getSharedState() {
		return sharedState;
	}

	/**
	* @param name name of this client
	* @param reusable if true, connections are taken from a pool;
	*        otherwise a fresh connection is created each time.
	*/
	public ServerClient( String name, boolean reusable ) {
		this.clientName = name;
		// A reusable client pools its connections; otherwise getConnection creates a new one on
		// every call.
		if ( reusable ) {
			this.ioChannel = new ConnectionPool( this );
		} else {
			this.ioChannel = null; // explicitly set
		}
	}

	/**
	* Returns the name of this client.
	*/
	public String getName() {
		return this.clientName;
	}

	public static synchronized boolean hasProperties() {
		return ( sessionProperties == null ) ? false : true;
	}

    private static synchronized String lookupProperty( String name ) {
		return ( sessionProperties == null ) ? null : (String)(sessionProperties.get( name ));
	}

    private static synchronized void storeProperty( String name, String value ) {
		if ( sessionProperties == null ) {
			return;
		}
		sessionProperties.put( name, value );
	}

	/**
	* Enables or disables pooled I/O. Disabling closes all pooled
	* connections.
	*/
	public synchronized void setIoEnabled( boolean value ) {
		// Enabling keeps any existing pool. Disabling drops the pool even if closeAll fails, and
		// enabling later starts a fresh one.
		if ( value ) {
			if ( this.ioChannel == null ) {
				this.ioChannel = new ConnectionPool( this );
			}
		} else {
			if ( this.ioChannel != null ) {
				try {
					this.ioChannel.closeAll();
				} catch ( Throwable t ) {
					// ignore exception
				}
			}
			this.ioChannel = null;
		}
	}

	/**
	* If I/O is not enabled then this method creates a
	* fresh connection each time it is called. Otherwise this method
	* returns a pooled connection.
	*/
	public ServerSession getConnection() {
		ServerSession connection;
		// Reads the volatile field without the lock that setIoEnabled takes.
		if ( this.ioChannel == null ) {
			connection = createConnection();
		} else {
			connection = this.ioChannel.acquire();
		}
		return connection;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	* Creates a new connection to the server.
	*/
	public abstract ServerSession createConnection();

	/**
	* Closes all pooled connections, if any.
	*/
	public void closeIo() {
		// Unlike setIoEnabled(false), this keeps the pool, so later connections still come from
		// it.
		if ( ioChannel != null ) {
			try {
				ioChannel.closeAll();
			} catch ( Throwable t ) {
				// suppress
			}
		}
	}

	public static int getPendingCount() {
		return pendingCount;
	}

	public static String getProperty( String name ) {
		return lookupProperty( name );
	}

	public static void setProperty( String name, String value ) {
		storeProperty( name, value );
	}

	/**
	 * Ids start at 1 and rise by one per call under the class lock.
	 */
	private static synchronized long nextId() {
		return idCounter++;
	}

	public static long allocateId() {
		return nextId();
	}

	/**
	* Throws away all data until end of records.
	*/
    public static void readRecords( int docCount, RecordSource r ) throws DimeRecord.ExInvalidDIMEFormat, IOException {
		drainRecords( docCount, r );
	}

	/**
	* Discards all data currently available from the stream, ignoring errors.
	*/
	public static void drain( AbstractStream s ) {
		drainStream( s );
	}

    /**
     * Exception generated by a remote server when executing a service request.
     *
     */
    public static class ExServer extends Exception implements ServerError {

        private String operation;
        private String detail;
        private Collection alternativeNames;
        private String code;
        private String message;
        private XmlElement reply;
        private ExServer cause;

        public ExServer(String operation, String detail, Collection alternativeNames,
                String code, XmlElement reply, String message, ExServer cause) {

            // The superclass message is built from the third constructor argument, code.
            super(createMessage(operation, detail, code));

            this.operation = operation;
            this.detail = detail;
            this.alternativeNames = alternativeNames;
            // The code field receives the code argument and the message field receives the message
            // argument. getCode and getErrorMessage return them as given.
            this.code = code;
            this.message = message;
            this.reply = reply;
            this.cause = cause;
        }

        @Override
        public String getDetail() {
            return detail;
        }

        @Override
        public String getCode() {
            return code;
        }

        @Override
        public String getErrorMessage() {
            return message;
        }

        /**
         * The match is case-insensitive, first against the detail and then against the alternative
         * names. A null detail throws a NullPointerException.
         */
        public boolean matchesName(String name) {

            if (detail.equalsIgnoreCase(name)) {
                return true;
            }

            if (alternativeNames != null) {

                Iterator nameList = alternativeNames.iterator();
                while (nameList.hasNext()) {
                    String altName = (String) (nameList.next());
                    if (altName.equalsIgnoreCase(name)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * This produces, for example, "executing a.b: [x]: text". Each bracketed or trailing part
         * appears only when its value is non-null.
         */
        private static String createMessage(String operation, String detail,
                String message) {

            String description = "executing " + operation;
            if (detail != null) {
                description += ": [" + detail + "]";
            }
            if (message != null) {
                description += ": " + message;
            }

            return description;
        }
    }
}
