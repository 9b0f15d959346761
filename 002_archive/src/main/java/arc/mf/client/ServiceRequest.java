package arc.mf.client;

import archive.ConnectionSettings;
import archive.ServerConnection;
import archive.ContentItem;
import archive.TransferSink;
import archive.AssetRef;
import archive.WriteChunk;
import archive.ChunkedOutputStream;
import archive.RequestRunner;
import archive.DescribedInputStream;
import archive.StreamUtils;
import archive.ProgressListener;
import archive.BufferPool;
import archive.XmlStringWriter;
import archive.XmlWriter;
import archive.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;

/**
 * A request to execute a service, typically with one or more inputs, although
 * a request may be created with no input parameters.
 *
 * Input streams are obtained and written before the request is executed.
 *
 */
public class ServiceRequest {

    private ServerConnection session;
    private AssetRef dataSink;
    private String serviceName;
    private String extraArgs;
    private ChunkedOutputStream[] inputStreams;
    private ConnectionSettings background;
    private int inputCount;
    private long maxChunks;
    private int chunkSize = 64 * 1024;

    private static int defaultMaxChunks = 2;

    private static Stack threadPool = new Stack();

    private static BufferPool buffers = new BufferPool(1024, 64);

    public ServiceRequest(
            ServerConnection session,
            String serviceName,
            String extraArgs,
            int inputCount) {

        this(session,
                null, serviceName, extraArgs, inputCount);
    }

    /**
     * Constructor. Duplicates the session for use by this request.
     *
     * @param session     the session to execute the job in
     * @param dataSink    the data sink passed to each input stream
     * @param serviceName the name of the service to execute
     * @param extraArgs   optional additional arguments, as an xml fragment
     * @param inputCount  the number of inputs
     */
    public ServiceRequest(
            ServerConnection session,
            AssetRef dataSink,
            String serviceName,
            String extraArgs,
            int inputCount) {
        this(session, dataSink, serviceName, extraArgs, inputCount, null);
    }

    public ServiceRequest(
            ServerConnection session,
            AssetRef dataSink,
            String serviceName,
            String extraArgs,
            int inputCount,
            ConnectionSettings background
    ) {

        // The request works on its own duplicate of the session, and close and execution end that
        // duplicate, not the caller's session.
        this.session = session.duplicate(true);
        this.dataSink = dataSink;
        this.serviceName = serviceName;
        this.extraArgs = extraArgs;
        this.background = background;

        // With an inputCount of 0 there is no array, so addInput will throw a NullPointerException
        // unless execution with inputs allocates the array first.
        if (inputCount == 0) {
            this.inputStreams = null;
        } else {
            this.inputStreams = new ChunkedOutputStream[inputCount];
        }
        // This counts inputs that have actually been added, not the capacity given to the
        // constructor.
        this.inputCount = 0;
        this.maxChunks = defaultMaxChunks;
    }

    /**
     * Close the request
     */

    public void close() throws IOException {

        if (session != null) {
            session.closeSession(false);
            session = null;
        }
    }

    /**
     * Only a background setting with compression counts as background. With no setting, the
     * request is not background.
     */
    public boolean isBackground() {

        if (background == null) {
            return false;
        }

        return background.isCompressed();
    }

    /**
     * Sets the maximum number of chunks to be used for each input stream.
     *
     * @param maxChunks the maximum number of chunks to use for each input stream
     */

    public void setMaxChunks(long maxChunks) {
        this.maxChunks = maxChunks;
    }

    /**
     * Same as setMaxChunks.
     */
    public void setMaxChunkCount(long maxChunks) {
        setMaxChunks(maxChunks);
    }

    /**
     * Sets the size of the chunks to be used for each input stream.
     *
     * @param chunkSize the chunk size in bytes
     */

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public boolean hasInputs() {
        if (inputCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a new input stream to this request. The caller writes the input
     * data to the returned stream.
     *
     * @param type        the type of the input data
     * @param ext         the extension to assign to the input data
     * @param transcoding the store for the input job
     * @param bytesHint   the number of bytes that we expect to write
     * @return a stream to write the input data to.
     */
    public synchronized OutputStream addInput(
            String type,
            String ext,
            String transcoding,
            long bytesHint)

    {

        try {
            // The input array is fixed in size, so adding more inputs than its length is rejected.
            if (inputCount == this.inputStreams.length) {
                throw new Exception("Too many inputs:" +
                        " expected at most: " + inputStreams.length);
            }

            long ticket = createJob(type, ext, transcoding);

            // The chunk count is the expected byte count divided by the chunk size, clamped
            // between 1 and maxChunks. For example, a 200 KiB hint with 64 KiB chunks gives 3,
            // which the default limit of 2 reduces to 2.
            long n_chunks = bytesHint / chunkSize;
            if (n_chunks == 0){
                n_chunks = 1;
            }
            if (n_chunks > maxChunks){
                n_chunks = maxChunks;
            }

            inputStreams[inputCount] = new ChunkedOutputStream(session, dataSink,
                    ticket, (int) n_chunks, chunkSize);

            // The counter advances only after the stream is stored, so a failed job creation
            // leaves the count unchanged.
            return inputStreams[inputCount++];

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Same as addInput.
     */
    public OutputStream openInput(
            String type,
            String ext,
            String transcoding,
            long bytesHint) {
        return addInput(type, ext, transcoding, bytesHint);
    }

    /**
     * Execute this service request.
     */

    public XmlElement execute() throws
            ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid,  IOException {

        return execute(null, null);
    }


    public XmlElement execute(List inputs, TransferSink output) throws
            ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, IOException {

        // The input-ticket path is taken for background requests, for inputs already added, and
        // for large inputs when chunking is allowed. Everything else goes through a single invoke
        // call.
        if (isBackground() || hasInputs() ||
                (maxChunks > 1 && hasLargeInputs(inputs))) {

            return executeWithInputs(inputs, output);
        } else {

            return (session.invoke(dataSink, serviceName, extraArgs,
                    inputs, output, background));
        }
    }

    private boolean hasLargeInputs(List inputs) {

        if (inputs == null) {
            return false;
        }
        if (inputs.isEmpty()) {
            return false;
        }

        for (int i = 0; i < inputs.size(); i++) {
            ContentItem item = (ContentItem) (inputs.get(i));
            // The threshold is two default chunks, which is 128 KiB.
            if (item.getLength() >= 2 * 64 * 1024) {
                return true;
            }
        }

        return false;
    }

    private XmlElement executeWithInputs(List inputs, TransferSink output)
            throws IOException {

        int n_inputs = inputs == null ? 0 : inputs.size();

        if (n_inputs > 0) {
            try {
                ChunkedOutputStream[] cs;
                // This grows the array to hold inputs added earlier plus the new list. When
                // nothing was added earlier, a new array of exactly the list size is used.
                if (inputCount == 0) {
                    inputStreams = new ChunkedOutputStream[n_inputs];
                } else {
                    cs = new ChunkedOutputStream[inputCount + n_inputs];
                    System.arraycopy(inputStreams, 0, cs, 0, inputCount);
                    inputStreams = cs;
                }

                for (int i = 0; i < inputs.size(); i++) {
                    ContentItem item = (ContentItem) (inputs.get(i));

                    DescribedInputStream src = item.getSource();
                    try {
                        ProgressListener mon = session.getProgressMonitor();
                        if (mon != null) {
                            // The item is reported as skipped before copying begins, and onEnd
                            // runs even if the copy fails.
                            mon.reportSkipped(1, src.remaining());
                        }
                        try {
                            OutputStream dst = addInput
                                    (item.getName(), item.getBaseName(), item.getType(), src.remaining());
                            try {
                                StreamUtils.copy(src, dst);
                            } finally {
                                dst.close();
                            }
                        } finally {
                            if (mon != null) {
                                mon.onEnd(1);
                            }
                        }
                    } finally {
                        src.close();
                    }
                }
            } finally {
                // Every item is closed, even if writing an earlier one failed.
                for (int i = 0; i < inputs.size(); i++) {
                    ContentItem item = (ContentItem) (inputs.get(i));
                    item.close();
                }
            }
        }

        return (executeWithOutput(output));
    }

    public XmlElement executeWithOutput(TransferSink output) {

        try {
            // A request can be executed only once, because the finally block below ends and clears
            // the session.
            if (session == null) {
                throw new Exception("Request has already been executed");
            }

            try {
                XmlStringWriter w = new XmlStringWriter();

                writeRequest(w, output);

                XmlElement result;

                // Background replies carry no output streams, so the sink is dropped. The stream
                // count written into the request has already been taken from it.
                if (isBackground()) {
                    output = null;
                }

                result = session.executeWithAttachment("service.execute", w.getResult(), (ContentItem)null, output
                );

                if (isBackground()) {
                    return result;
                }

                // Foreground calls return only the reply/response node, while background calls
                // return the full result.
                return result.findNode("reply/response");

            } finally {
                session.closeSession(false);
                session = null;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected void writeRequest(XmlWriter w, TransferSink output) throws IOException {

        String count;

        if (output == null) {
            count = "0";
        } else {
            count = String.valueOf(output.getStreamCount());
        }

        w.startElement("service", new String[]{"name", serviceName, "outputs", count});
        if (extraArgs != null) {
            w.writeRaw(extraArgs);
        }
        w.endElement();

        if (inputStreams != null) {

            // Each input stream is closed before its ticket is written, so all data is flushed
            // before the service refers to it. Only the slots holding an opened stream are sent.
            for (int i = 0; i < inputCount; i++) {
                ChunkedOutputStream stream = inputStreams[i];
                stream.close();
                w.writeLongElement("input-ticket", stream.getTicket());
            }
        }
        if (isBackground()) {
            w.writeBooleanElement("background",
                    new String[]{"retain", String.valueOf
                            (background.getMaxAgeHours()), "key", background.getHost()},
                    true);

            if (background.getUser() != null) {
                w.writeElement("description", background.getUser());
            }

            w.writeElement("reply", "last");
        }
    }

    private long createJob(
            String type,
            String ext,
            String encoding) throws
            ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid {

        XmlStringWriter w = new XmlStringWriter();

        if (type != null) {
            w.add("type", type);
        }
        if (ext != null) {
            w.add("ext", ext);
        }
        if (encoding != null) {
            w.add("store", encoding);
        }

        XmlElement result = session.execute("server.io.job.create", w.getResult()
        );

        return result.selectLong("ticket");
    }

    /**
     * Hands the chunk to a pooled runner, or to a new runner on its own thread when none is free.
     * The caller returns the runner with releaseWorker.
     */
    private static RequestRunner assignWorker(WriteChunk chunk) {
        RequestRunner runner = acquireWorker();
        runner.submit(chunk);
        return runner;
    }

    /**
     * The pool never shrinks. Runners returned to it are reused in last-in, first-out order.
     */
    private static synchronized RequestRunner acquireWorker() {
        if (threadPool.isEmpty()) {
            RequestRunner r = new RequestRunner();
            Thread t = new Thread(r, "Network I/O");
            t.start();
            return r;
        } else {
            return (RequestRunner) (threadPool.pop());
        }
    }

    private static synchronized void pushWorker(RequestRunner r) {
        threadPool.push(r);
    }

    public static BufferPool getBufferPool() {
        return buffers;
    }

    public static RequestRunner startWorker(WriteChunk chunk) {
        return assignWorker(chunk);
    }

    public static void releaseWorker(RequestRunner r) {
        pushWorker(r);
    }

    /**
     * Same as startWorker (001's WriteRequest and ChunkWorker are WriteChunk and RequestRunner).
     */
    public static RequestRunner startWriter(WriteChunk request) {
        return startWorker(request);
    }

    /**
     * Same as releaseWorker.
     */
    public static void releaseWriter(RequestRunner worker) {
        releaseWorker(worker);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws
            T {
        throw (T)t;
    }

    /**
     * Keeps the cause in its own field and returns it from getCause.
     */
    public static class RequestIOException extends IOException {
        private Throwable cause;

        public RequestIOException( String msg, Throwable cause ) {
            super( msg );
            this.cause = cause;
        }

        @Override
        public Throwable getCause() {
            return this.cause;
        }
    }
}
