/*
 * Streams bytes to a server-side write ticket by cutting them into fixed-size chunks and sending
 * each full chunk on a background worker, with at most the concurrency limit of chunks in flight.
 * write fills the current WriteChunk and calls flushChunk once it is full; flushChunk waits while
 * pending has reached the limit, adds the chunk's length to totalBytes and starts a new chunk at
 * that offset. Workers report back through onChunkDone or onChunkError, which share pending and
 * error with the writer under this object's monitor. close sends the last partial chunk, waits for
 * all chunks, then finishes the ticket with the total size.
 */
package archive;

import arc.exception.TransientIOFailure;
import arc.mf.client.ServiceRequest;
import arc.mf.client.ServiceRequest.RequestIOException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;

public class ChunkedOutputStream extends OutputStream {

    public ChunkedOutputStream(ServerConnection aConnection, AssetRef aAsset,
            long aTicket, int aConcurrencyLimit, int aChunkSize) {
        this.connection = aConnection;
        this.asset = aAsset;
        // Reused by write(int) so a single byte goes through the same chunk path without a new
        // array each time.
        this.singleByte = new byte[1];

        this.ticket = aTicket;
        this.concurrency = aConcurrencyLimit;
        this.totalBytes = 0L;
        this.pending = 0;
        this.chunkSize = aChunkSize;
        this.error = null;
        // The chunk is created with the chunk size, which is used as its buffer size, and
        // the first chunk starts at offset 0.
        this.currentChunk = new WriteChunk(this, this.connection, this.asset,
                this.ticket, this.totalBytes, this.chunkSize);
    }

    public long getTicket() {
        return ticket;
    }

    public void write(int b) throws IOException {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    /**
     * Loops until every byte is copied: with a chunk size of 4, a 10-byte write fills and sends
     * chunks at offsets 0 and 4 and leaves 2 bytes in a third chunk at offset 8, which waits for a
     * later write or close.
     */
    public void write(byte[] aBuffer, int aOffset, int aLength)
            throws IOException {

        int offset = aOffset;
        int len = aLength;
        while (len > 0) {
            int consumed = currentChunk.read(aBuffer, offset, len);
            if (currentChunk.isDone()) {
                try {
                    // Any failure, including an earlier chunk error rethrown by flushChunk, stops
                    // the write; connection refusals become TransientIOFailure and other non-IO
                    // throwables become plain IOExceptions.
                    flushChunk(false);
                } catch (ConnectException ce) {
                    throw new TransientIOFailure(ce);
                } catch (IOException ioe) {
                    throw ioe;
                } catch (Throwable t) {
                    throw new IOException(t.getMessage());
                }
            }
            len -= consumed;
            offset += consumed;
        }
    }

    /**
     * With aLastRequest the current chunk is not replaced, so after the final flush currentChunk
     * is null and further calls return at once.
     */
    synchronized private void flushChunk(boolean aLastRequest) throws Throwable {
        if (error != null) {
            throw error;
        }

        if (currentChunk == null) {
            return;
        }

        // An empty chunk is not sent; on the last request its pooled buffer is released here
        // because no worker will release it.
        if (currentChunk.hasData() == false) {
            if (aLastRequest) {
                currentChunk.release();
                currentChunk = null;
            }
            return;
        }

        // Wait for incomplete request.
        while (pending >= concurrency) {
            // Blocks this writer until a worker's onChunkDone lowers pending and calls notifyAll.
            wait();
        }

        /*
         * Send the request.
         */
        pending++;
        try {
            // totalBytes must grow before the next chunk is built, since it becomes that chunk's
            // offset and later the size sent by close.
            totalBytes += currentChunk.getLength();
            ServiceRequest.startWorker(this.currentChunk);
            if (aLastRequest) {
                currentChunk = null;
            }
            else {
                currentChunk = new WriteChunk(this, this.connection, this.asset,
                        this.ticket, this.totalBytes, this.chunkSize);
            }
        } catch (Throwable t) {
            // If the hand-off fails, no worker will call onChunkDone, so the slot taken above is
            // given back.
            pending--;
            throw t;
        }
    }

    /**
     * Called from the worker after a send; it frees a concurrency slot, returns the runner's chunk
     * buffer to the pool and wakes any thread waiting in flushChunk or waitForChunks.
     */
    synchronized void onChunkDone(RequestRunner aRunner) {
        --pending;
        aRunner.getPending().release();
        notifyAll();
    }

    /**
     * Only the first error is kept; it is rethrown to the writer by the next flushChunk,
     * waitForChunks or close.
     */
    synchronized final void onChunkError(RequestRunner aRunner, Throwable aError) {
        if (this.error == null) {
            this.error = aError;
        }
        onChunkDone(aRunner);
    }

    /**
     * Waits until no chunk is in flight, checking the recorded error after every wake so a failure
     * ends the wait early.
     */
    synchronized private void waitForChunks() throws Throwable {
        while (this.pending > 0) {
            wait();
            if (this.error != null) {
                throw this.error;
            }
        }
        if (this.error != null) {
            throw this.error;
        }
    }

    public void close() throws IOException {
        // A null connection marks the stream as finished, so a second close does nothing.
        if (this.connection == null) {
            return;
        }

        try {
            flushChunk(true);
            waitForChunks();

            // The finish request goes on its own duplicate session, closed in the finally block
            // whether or not the call succeeds.
            ServerConnection conn = connection.duplicate(true);

            try {
                XmlStringWriter args = new XmlStringWriter();
                args.add("ticket", this.ticket);
                // The size sent is the sum of all chunk lengths handed to workers.
                args.add("size", this.totalBytes);
                conn.executeOnTarget(this.asset, "server.io.write.finish",
                        args.getResult());
            } finally {
                conn.closeSession(false);
                this.connection = null;
            }
        } catch (ConnectException ce) {
            throw new TransientIOFailure(ce);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            throw new ServiceRequest.RequestIOException(t.getMessage(), t);
        }
    }

    private ServerConnection connection;
    private AssetRef asset;
    private byte[] singleByte;
    private long ticket;
    private long totalBytes;
    private int concurrency;
    private WriteChunk currentChunk;
    private int pending;
    private int chunkSize;
    private Throwable error;
}
