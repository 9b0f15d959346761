/*
 * Runs one named service on the server, optionally with uploaded inputs and as a background job.
 * The constructor takes its own copy of the session. openInput asks the server for an input ticket
 * and returns a chunked WriteStream for it. executeWithInputs either calls the service directly or
 * first streams attachments through openInput. executeService then sends a "service.execute"
 * request listing the service, its input tickets and any background settings, and disconnects the
 * session afterwards, so each request runs once. Static members share a stack of idle ChunkWorker
 * objects and a buffer pool across all requests.
 */
package arc.mf.client;

import archive.AbstractStream;
import archive.Attachment;
import archive.BufferPool;
import archive.ByteSink;
import archive.ChunkWorker;
import archive.OutputHandler;
import archive.RunInfo;
import archive.ServerSession;
import archive.ServiceEndpoint;
import archive.StreamUtils;
import archive.WriteRequest;
import archive.WriteStream;
import archive.XmlElement;
import archive.XmlStringWriter;
import archive.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;

public class ServiceRequest {

    /**
     * This copy of the caller's session is set to null by close or executeService, which marks the
     * request as spent.
     */
    private ServerSession session;
    private ServiceEndpoint context;
    private String serviceName;
    private String scope;
    /**
     * Slots for opened input streams; only the first inputCount entries are filled.
     */
    private WriteStream[] inputs;
    private RunInfo background;
    /**
     * Number of streams opened so far, which is also the index of the next free slot.
     */
    private int inputCount;
    /**
     * Upper bound on the chunk count handed to each WriteStream.
     */
    private long maxChunkCount;
    /**
     * 64 * 1024 = 65536 bytes per chunk unless setChunkSize changes it.
     */
    private int chunkSize = 64 * 1024;

    private static int defaultChunkCount = 2;
    /**
     * Idle workers, pushed by releaseWriter and popped by takeWriter under the class lock.
     */
    private static Stack idleWriters = new Stack();
    private static BufferPool bufferPool = new BufferPool( 1024, 64 );

    public ServiceRequest( ServerSession session, String serviceName, String scope, int inputCount ) {
        this( session, null, serviceName, scope, inputCount );
    }

    public ServiceRequest( ServerSession session, ServiceEndpoint ref, String serviceName, String scope, int inputCount ) {
        this( session, ref, serviceName, scope, inputCount, null );
    }

    public ServiceRequest( ServerSession session, ServiceEndpoint ref, String serviceName, String scope, int inputCount,
            RunInfo background ) {

        this.session = session.copySession( true );
        this.context = ref;
        this.serviceName = serviceName;
        this.scope = scope;
        this.background = background;

        // An inputCount of 0 leaves inputs null; uploadInputs allocates the array before it opens
        // any stream.
        this.inputs = inputCount == 0 ? null : new WriteStream[ inputCount ];
        this.inputCount = 0;
        this.maxChunkCount = defaultChunkCount;
    }

    public void close() throws IOException {
        if ( this.session != null ) {
            this.session.disconnect( false );
            this.session = null;
        }
    }

    public boolean isBackground() {
        if ( this.background == null ) {
            return false;
        } else {
            return this.background.isValid();
        }
    }

    public void setMaxChunkCount( long value ) {
        this.maxChunkCount = value;
    }

    public void setChunkSize( int value ) {
        this.chunkSize = value;
    }

    public boolean hasInputs() {
        return ( this.inputCount > 0 ) ? true : false;
    }

    /**
     * Opens the next input: a server ticket is created, then a WriteStream for it is stored in the
     * next slot and returned; when every slot is taken, the "Too many inputs" exception is thrown
     * unchecked.
     */
    public synchronized OutputStream openInput( String displayName, String fileExtension, String storeTag,
            long contentLength ) {
        try {
            if ( this.inputCount == this.inputs.length ) {
                throw new Exception( "Too many inputs: expected at most: " + this.inputs.length );
            }
            long ticket = createInputTicket( displayName, fileExtension, storeTag );
            // The chunk count is contentLength / chunkSize, at least 1 and at most maxChunkCount:
            // with 65536-byte chunks, 200000 bytes gives 3, cut to 2 by the default cap, and 1000
            // bytes gives 0, raised to 1.
            long maxChunks = contentLength / this.chunkSize;
            if ( maxChunks == 0 ) {
                maxChunks = 1;
            }
            if ( maxChunks > this.maxChunkCount ) {
                maxChunks = this.maxChunkCount;
            }
            this.inputs[ this.inputCount ] = new WriteStream( this.session, this.context,
                ticket, (int)maxChunks, this.chunkSize );
            // Returns the stream in the slot just filled, then advances the count.
            return this.inputs[ inputCount++ ];
        } catch ( Throwable t ) {
            throw rethrow( t );
        }
    }

    public XmlElement execute()
        throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected,
            ServerClient.ExServer,
            ServerClient.ExSessionInvalid,
            IOException {

        return executeWithInputs( null, (OutputHandler)null );
    }

    public XmlElement executeWithInputs( List attachments, OutputHandler out )
        throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected,
            ServerClient.ExServer,
            ServerClient.ExSessionInvalid,
            IOException {

        // Inputs are uploaded first when the request runs in the background, when streams are
        // already open, or when more than one chunk is allowed and some attachment is large;
        // otherwise the attachments travel with one direct call.
        if ( isBackground() || hasInputs() || ( maxChunkCount > 1 && hasLargeInput( attachments ) ) ) {
            return uploadInputs( attachments, out );
        } else {
            return this.session.call( this.context, this.serviceName, this.scope, attachments, out, this.background );
        }
    }

    private boolean hasLargeInput( List attachments ) {
        if ( attachments == null )
            return false;
        if ( attachments.isEmpty() )
            return false;

        for ( int i=0; i<attachments.size(); i++ ) {
            Attachment attachment = (Attachment)(attachments.get( i ) );
            // 32 * 4096 = 131072 bytes; an attachment of exactly that size already counts as
            // large.
            if ( attachment.getSize() >= 32 * 4096 ) { // 128K
                return true;
            }
        }
        return false;
    }

    private XmlElement uploadInputs( List attachments, OutputHandler out ) throws IOException {
        int n = attachments == null ? 0 : attachments.size();
        if ( n > 0 ) {
            try {
                // The array grows to hold the streams already opened plus one slot per attachment;
                // with none opened, it is replaced by n fresh slots.
                if ( this.inputCount == 0 ) {
                    this.inputs = new WriteStream[ n ];
                } else {
                    WriteStream[] newList = new WriteStream[ this.inputCount + n ];
                    System.arraycopy( this.inputs, 0, newList, 0, this.inputCount );
                    this.inputs = newList;
                }
                for ( int i=0; i<attachments.size(); i++ ) {
                    Attachment file = (Attachment)(attachments.get( i ) );
                    AbstractStream data = file.getData();
                    try {
                        // While an attachment is copied, position 1 of the progress sink holds its
                        // remaining byte count; it is cleared after the copy, whether or not the
                        // copy succeeded.
                        ByteSink d = this.session.getProgressListener();
                        if ( d != null ) {
                            d.writeLongAt( 1, data.bytesRemaining() );
                        }
                        try {
                            OutputStream os = openInput( file.getName(), file.getExtension(), file.getTitle(), data.bytesRemaining() );
                            try {
                                StreamUtils.copy( data, os );
                            } finally {
                                // Each stream is closed after its copy, and the data source after
                                // that, even when copying fails.
                                os.close();
                            }
                        } finally {
                            if ( d != null ) {
                                d.clearIndex( 1 );
                            }
                        }
                    } finally {
                        data.close();
                    }
                }
            } finally {
                // Every attachment is closed here, including any not reached because an earlier
                // one failed.
                for ( int i=0; i<attachments.size(); i++ ) {
                    Attachment file = (Attachment)(attachments.get( i ) );
                    file.close();
                }
            }
        }
        // Runs even with no attachments, so inputs opened earlier through openInput are still
        // sent.
        return executeService( out );
    }

    public XmlElement executeService( OutputHandler out ) {
        try {
            // A request whose session is already gone has run before, so running it again fails
            // here.
            if ( this.session == null ) {
                throw new Exception( "Request has already been executed" );
            }
            try {
                XmlStringWriter w = new XmlStringWriter();
                writeRequest( w, out );
                // out is cleared only after writeRequest has used it for the outputs attribute, so
                // the attribute still reflects the handler while no handler is passed to the call.
                if ( isBackground() ) {
                    out = null;    
                }
                // A background call returns the whole reply; otherwise only the reply/response
                // element is returned.
                XmlElement reply = this.session.call( "service.execute", w.getResult(), null, out );
                if ( isBackground() ) {
                    return reply;
                } else {
                    return reply.findElement( "reply/response" );
                }
            } finally {
                // The session is released on success and on failure alike, which is what makes a
                // request run only once.
                this.session.disconnect( false );
                this.session = null;
            }
        } catch ( Throwable t ) {
            throw rethrow( t );
        }
    }

    protected void writeRequest( XmlWriter w, OutputHandler out ) throws IOException {
        // Outputs is "0" when there is no handler, otherwise the handler's maximum.
        String maxOutputs = ( out == null ) ? "0" : String.valueOf( out.getMaxOutputs() );
        w.push( "service", new String[]{ "name", this.serviceName, "outputs", maxOutputs } );
        if ( this.scope != null ) {
            w.append( this.scope );
        }
        w.pop();
        if ( this.inputs != null ) {
            // Only the slots holding an opened stream are sent. Each stream is closed before its
            // ticket is written, so its upload has ended before the server is told about it.
            for ( int i=0; i<this.inputCount; i++ ) {
                WriteStream ws = this.inputs[ i ];
                ws.close();
                w.add( "input-ticket", ws.getTicket() );
            }
        }
        // Background settings: retain holds the run count and key holds the title, followed by an
        // optional description and a reply element set to "last".
        if ( isBackground() ) {
            w.add( 
                "background",
                new String[]{
                    "retain", 
                    String.valueOf( this.background.getCount() ),
                    "key", 
                    this.background.getTitle()
                }, true
            );
            if ( this.background.getSummary() != null ) {
                w.add( "description", this.background.getSummary() );
            }
            w.add( "reply", "last" );
        }
    }

    /**
     * Creates an upload ticket on the server; type, ext and store are sent only when given, and
     * the ticket is read from the reply as a number.
     */
    private long createInputTicket( String displayName, String fileExtension, String storeTag )
        throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected,
            ServerClient.ExServer,
            ServerClient.ExSessionInvalid,
            IOException {

        XmlStringWriter w = new XmlStringWriter();
        if ( displayName != null ) {
            w.add( "type", displayName );
        }
        if ( fileExtension != null ) {
            w.add( "ext", fileExtension );
        }
        if ( storeTag != null ) {
            w.add( "store", storeTag );
        }
        return this.session.call( "server.io.job.create", w.getResult() ).selectLong( "ticket" );
    }

    private static ChunkWorker borrowWriter( WriteRequest request ) {
        ChunkWorker worker = takeWriter();
        worker.submit( request );
        return worker;
    }

    /**
    * Returns an idle writer, starting a new one if none is idle.
    */
    private synchronized static ChunkWorker takeWriter() {
        // Workers are reused in last-in first-out order; a new one runs on a thread named "Network
        // I/O".
        if ( idleWriters.isEmpty() ) {
            // start a thread to do the work
            ChunkWorker worker = new ChunkWorker();
            new Thread( worker, "Network I/O" ).start();
            return worker;
        } else {
            return (ChunkWorker)idleWriters.pop();
        }
    }

    private synchronized static void pushWriter( ChunkWorker worker ) {
        idleWriters.push( worker );
    }

    public static BufferPool getBufferPool() {
        return bufferPool;
    }

    public static ChunkWorker startWriter( WriteRequest request ) {
        return borrowWriter( request );
    }

    /**
     * Makes cp available to the next startWriter call.
     */
    public static void releaseWriter( ChunkWorker cp ) {
        pushWriter( cp );
    }

    /**
     * Rethrows the throwable unchecked and unwrapped; callers write throw rethrow(t) so the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
