/*
 * Abstract base that every server client extends. Each instance holds a name and an optional
 * ConnectionPool. getSession takes a session from that pool when one exists and otherwise asks the
 * subclass's createSession. Class-wide static state is shared by all instances: a property map, a
 * scheme-to-factory map used by open, the session generation read through getPoolSize, and an id
 * counter. open turns a source string into a ContentItem: a "null:" source gives a sized content
 * item, a registered scheme gives that factory's item, and anything else is treated as a URL. The
 * nested exceptions are the failure types that request methods declare.
 */
package arc.mf.client;

import arc.message.DimeRecord;
import archive.PacketReader;
import archive.EventListener;
import archive.ServerConnection;
import archive.ContentItem;
import archive.SizedContentItem;
import archive.ContentItemFactory;
import archive.UrlContentItem;
import archive.ConnectionPool;
import archive.DescribedInputStream;
import archive.SizeParser;
import arc.message.DimeRecord.ExInvalidDIMEFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import arc.exception.TransientIOFailure;
import archive.RemoteFault;
import archive.XmlElement;
import java.util.Collection;

public abstract class ServerClient {

    private static boolean initialized = false;

    /**
     * Shared property store behind getProperty and setProperty. Access is synchronized on the
     * class.
     */
    private static Map properties = new HashMap(1);

    private static EventListener defaultContext = null;

    /**
     * Maps a scheme to its ContentItemFactory. HashMap lookup is case-sensitive, unlike the "null"
     * scheme test in open.
     */
    private static Map handlers = new HashMap();

    private String name;

    /**
     * Read without a lock in getSession and replaced under the lock in setConnected. volatile
     * makes each replacement visible to other threads.
     */
    private volatile ConnectionPool connectionHolder;

    /**
     * Shared by all instances. RemoteServer.init stores the generation here through setPoolSize.
     */
    private static int poolSize = 0;

    /**
     * nextId returns 1, 2, 3 and so on. The synchronized increment keeps concurrent callers from
     * getting the same id.
     */
    private static long idCounter = 1;

    private static int callCount = 0;

    /**
     * Discards data in 1024-byte reads while available() reports more, and stops as soon as it
     * reports 0. Any error ends the loop silently.
     */
    private static void skipStream(DescribedInputStream is) {
        byte[] b = new byte[1024];
        try {
            while (is.available() > 0) {
                is.read(b);
            }
        } catch (Throwable t) {
        }
    }

    private static void drainDimeRecords(int count, PacketReader
            r) throws DimeRecord.ExInvalidDIMEFormat, IOException {

        // Skips each remaining record until the reader reports none are left.
        while (r.hasMore()) {
            r.nextRecord().skip();
        }
    }


    public static EventListener getDefaultContext() {
        return ServerClient.defaultContext;
    }

    public ServerClient(String name, boolean trackCalls) {

        this.name = name;
        // With tracking on, the pool exists from the start. Otherwise it appears only after
        // setConnected(true).
        if (trackCalls) {
            connectionHolder = new ConnectionPool(this);
        } else {
            connectionHolder = null;
        }
    }

    public static synchronized int getPoolSize() {
        return poolSize;
    }

    public static synchronized void setPoolSize(int size) {

        ServerClient.poolSize = size;
    }

    private static synchronized long incrementId() {
        return idCounter++;
    }

    public String getName() {
        return name;
    }

    public static synchronized boolean hasProperties() {

        if (ServerClient.properties == null) {
            return false;
        } else {
            return true;
        }

    }

    private static synchronized String lookupProperty(String f) {

        if (ServerClient.properties == null) {
            return null;
        } else {
            return (String) (ServerClient.properties.get(f));
        }

    }

    private static synchronized void storeProperty(String key, String value) {

        if (ServerClient.properties == null) {
            return;
        } else {
            ServerClient.properties.put(key, value);
        }

    }

    public synchronized void setConnected(boolean state) {

        // true creates a pool only when none exists, so repeated calls keep the same pool. false
        // drains the pool, ignoring any failure, and then drops it.
        if (state) {
            if (connectionHolder == null) {
                connectionHolder = new ConnectionPool(this);
            }
        } else {
            if (connectionHolder != null) {
                try {
                    connectionHolder.drain();
                } catch (Throwable t) {
                }
            }
            connectionHolder = null;
        }
    }

    public static synchronized ContentItemFactory getHandler(String scheme){
        return (ContentItemFactory)handlers.get(scheme);
    }

    public ServerConnection getSession() {

        ServerConnection s;
        // Copied to a local first, so a concurrent setConnected(false) cannot null the pool
        // between the check and acquire.
        ConnectionPool pool = connectionHolder;
        if (pool == null) {
            s = createSession();
        } else {
            s = pool.acquire();
        }

        return s;
    }

    public static ContentItem open(String source) throws IOException {
        return open(source, null);
    }

    public static ContentItem open(String source, Object context) throws IOException {

        // Splits at the first colon. "file:/tmp/x" uses the "file" factory if one is registered
        // and otherwise falls through to a URL. A source with no colon always becomes a
        // UrlContentItem.
        int i = source.indexOf(":");

        if (i != -1){

            String scheme = source.substring(0, i);

            // Matched without regard to case, so "NULL:10B" also gives a sized item.
            if (scheme.equalsIgnoreCase("null")){
                return openNullStream(source, context);
            }

            ContentItemFactory factory = getHandler(scheme);
            if (factory!=null){
                return factory.create(source, context);
            }

        }

        return new UrlContentItem(source);
    }

    private static SizedContentItem openNullStream(String source, Object context){

        try {

            // Takes the text after the last colon. For example, "null:100B" gives "100B", which
            // SizeParser turns into a byte count.
            int index = source.lastIndexOf(':');
            if (index == -1){
                throw new Exception("Expected size (in bytes) for null input. E.g. " +
                        "for 100 bytes, null:100B");
            }

            String input = source.substring(index+1);

            return new SizedContentItem(SizeParser.parseSize(input));
        } catch (Throwable t){
            // Any parse or construction failure leaves as the original throwable, unchecked.
            throw rethrow(t);
        }
    }

    public static boolean isInitialized(){
        return initialized;
    }

    public abstract ServerConnection createSession();

    public static int getCallCount() {
        return callCount;
    }

    public static String getProperty(String f){
        return lookupProperty(f);
    }

    public static void setProperty(String f, String v){
        storeProperty(f, v);
    }

    public static long nextId(){
        return incrementId();
    }

    public static void drainDime(int count, PacketReader r) throws
            DimeRecord.ExInvalidDIMEFormat, IOException{
        drainDimeRecords(count, r);
    }

    public static void drainStream(DescribedInputStream is){
        skipStream(is);
    }

    /**
     * The cast to the erased type T lets checked exceptions escape undeclared. The
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws
            T {
        throw (T)t;
    }

    public static class ExIO extends TransientIOFailure {
        public ExIO() {
            super( "Communication error with server" );
        }

        public ExIO( String cause ) {
            super( "Communicaton error with server: " + cause );
        }

        public ExIO( Throwable e ) {
            super( "Communication error with server", e );
        }
    }

    /**
    * An error reported by the server while executing a service.
    */
    public static class ExServer extends Exception implements RemoteFault {
        private String service;
        private String code;
        private Collection aliases;
        private String stackText;
        private String detail;
        private XmlElement reply;
        private ExServer cause;

        /**
         * buildMessage("asset.get", "not-found", "no asset") gives "executing asset.get:
         * [not-found]: no asset". With code and detail both null, only "executing asset.get"
         * remains.
         */
        public ExServer( String service, String code, Collection aliases, String detail, XmlElement reply, String stackText, ExServer cause ) {
            super( buildMessage( service, code, detail ) );
            this.service = service;
            this.code = code;
            this.aliases = aliases;
            this.stackText = stackText;
            this.detail = detail;
            this.reply = reply;
            this.cause = cause;
        }

        @Override
        public String getType() {
            return this.code;
        }

        @Override
        public String getStackText() {
            return this.stackText;
        }

        @Override
        public String getDetail() {
            return this.detail;
        }

        /**
         * Compares ignoring case, first against the code and then against each alias in turn. A
         * null alias list only checks the code.
         */
        public boolean matchesError( String testCode ) {
            if ( this.code.equalsIgnoreCase( testCode ) ) {
                return true;
            }
            if ( this.aliases != null ) {
                for ( Object alias : this.aliases ) {
                    if ( ( ( String ) alias ).equalsIgnoreCase( testCode ) ) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The server's error class; same as getType.
         */
        public String serverClass() {
            return getType();
        }

        /**
         * Same as matchesError: the error class or one of its super classes.
         */
        public boolean isInstanceOf( String errorClass ) {
            return matchesError( errorClass );
        }

        public boolean matchesName( String errorClass ) {
            return matchesError( errorClass );
        }

        /**
         * Same as getDetail.
         */
        public String error() {
            return getDetail();
        }

        private static String buildMessage( String service, String code, String detail ) {
            String msg = "executing " + service;
            if ( code != null ) {
                msg += ": [" + code + "]";
            }
            if ( detail != null ) {
                msg += ": " + detail;
            }
            return msg;
        }
    }

    /**
     * The server rejected the credentials given at logon.
     */
    public static class ExAuthenticationFailure extends Exception {
        public ExAuthenticationFailure() {
            super( "Authentication failure" );
        }
    }

    /**
     * The server has no licence to run the request. The message is the server error's message.
     */
    public static class ExNoLicence extends Exception {
        public ExNoLicence( String message ) {
            super( message );
        }
    }

    /**
     * The server refused the request because the caller is not authorized. The message is the
     * detail reported by the server.
     */
    public static class ExNotAuthorized extends Exception {
        public ExNotAuthorized( String detail ) {
            super( detail );
        }
    }

    /**
     * A service other than system.logon was called before the session was logged on.
     */
    public static class ExNotConnected extends Exception {
        public ExNotConnected() {
            super( "Not connected" );
        }
    }

    /**
     * The server no longer accepts the session, for example because it has timed out.
     */
    public static class ExSessionInvalid extends Exception {
        public ExSessionInvalid() {
            super( "Session invalid" );
        }
    }

    /**
     * Sending or receiving failed in a way that allows the request to be sent again. The failure
     * is kept as the cause.
     */
    public static class ExRetry extends IOException {
        /**
         * The message is taken from the cause, so a null cause throws NullPointerException here.
         */
        public ExRetry( Throwable cause ) {
            super( cause.getMessage(), cause );
        }
    }

    /**
     * No reply arrived from the server within the receive timeout.
     */
    public static class ExReceiveTimeout extends IOException {
        public ExReceiveTimeout() {
            super( "Timed out waiting for a reply from the server" );
        }
    }

    /**
     * The request was aborted, either before it was sent or by the server. Unchecked, so it passes
     * through calls that do not declare it.
     */
    public static class ExAborted extends RuntimeException {
        public ExAborted() {
            super( "Request aborted" );
        }

        public ExAborted( String message ) {
            super( message );
        }
    }

    /**
     * The reply carried a number of outputs (attachments) that the request does not allow.
     */
    public static class ExOutputMismatch extends IOException {
        /**
         * For example: "executing asset.get: received 2 output(s), expected 0".
         */
        public ExOutputMismatch( String service, int received, int expected ) {
            // Message uses the argument order received, then expected.
            super( "executing " + service + ": received " + received + " output(s), expected " + expected );
        }

        /**
         * For example: "executing asset.get: received 3 output(s), expected between 1 and 2".
         */
        public ExOutputMismatch( String service, int min, int max, int received ) {
            // Argument order differs from the two-count constructor: min, max, then received. All
            // are ints, so a swapped call still compiles.
            super( "executing " + service + ": received " + received + " output(s), expected between " + min + " and " + max );
        }
    }
}
