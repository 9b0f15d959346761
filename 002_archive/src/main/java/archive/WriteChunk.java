/*
 * One chunk of a ChunkedOutputStream upload: it buffers bytes in a pooled buffer and, when a
 * worker runs send, writes them to the server at the chunk's offset under the stream's ticket.
 * Every send ends by calling back onChunkDone or onChunkError on the owning stream, which is what
 * frees the stream's concurrency slot, so a path that skipped the callback would leave close
 * waiting.
 */
package archive;

import arc.mf.client.ServiceRequest;

public class WriteChunk {

    public WriteChunk(ChunkedOutputStream aStream, ServerConnection aConnection,
            AssetRef aAsset, long aTicket, long aOffset, int aChunkSize) {
        this.stream = aStream;
        this.connection = aConnection;
        this.asset = aAsset;
        this.ticket = aTicket;
        this.offset = aOffset;
        // The buffer is sized to the chunk size, and isDone reports when it is full.
        this.request = ServiceRequest.getBufferPool().acquire(aChunkSize);
        this.failure = null;
    }

    public boolean isDone() {
        return request.isFull();
    }

    public boolean hasData() {
        if (request.getPosition() == 0) {
            return false;
        }
        return true;
    }

    public int getLength() {
        return request.getPosition();
    }

    /**
     * Returns the count of bytes taken, which ChunkedOutputStream.write uses to advance through
     * its input.
     */
    public int read(byte[] aBuffer, int aOffset, int aLength) {
        return request.write(aBuffer, aOffset, aLength);
    }

    public synchronized void send(RequestRunner aRunner) {

        // An empty chunk still reports done so the stream's pending count stays correct.
        if (hasData() == false) {
            stream.onChunkDone(aRunner);
            return;
        }

        try {
            ServerConnection conn = connection.duplicate(true);
            try {
                XmlStringWriter args = new XmlStringWriter();
                args.add("ticket", this.ticket);
                args.add("offset", this.offset);

                ByteArrayStreamSource svrin = new ByteArrayStreamSource(
                        this.request.getData(), 0, this.request.getPosition());
                // Sends only the filled part of the buffer, from 0 to the current position, on a
                // duplicate session closed in the finally block.
                conn.executeOnTargetWithAttachment(this.asset,
                        "server.io.write", args.getResult(), svrin, null);
                // The position is cleared only after a successful send.
                this.request.setPosition(0);
                stream.onChunkDone(aRunner);
            } finally {
                conn.closeSession(false);
            }
        } catch (Throwable t) {
            // The failure is kept on the chunk and passed to the stream, which rethrows the first
            // one to the writer.
            this.failure = t;
            stream.onChunkError(aRunner, t);
        }
    }

    /**
     * Calling again after release does nothing, since the field is cleared.
     */
    public void release() {
        if (this.request == null) {
            return;
        }
        this.request.release();
        this.request = null;
    }

    private ChunkedOutputStream stream;
    private ServerConnection connection;
    private AssetRef asset;
    private long ticket;
    private long offset;
    private PooledBuffer request;
    private Throwable failure;
}
