/*
 * Sink that writes each incoming stream to the next of its registered output streams, in the order
 * they were added.
 */
package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MultiStreamSink implements TransferSink {

    private Vector streams = new Vector();
    private int index = -1;

    public int getCapacity() {
        return streams.size();
    }

    public int getStreamCount() {
        return streams.size();
    }

    /**
     * Stream selection follows the write order, so an explicit index is ignored.
     */
    public void setStreamIndex(int aIndex) {
        // ignored.
    }

    public void addStream(OutputStream aStream) {
        streams.add(aStream);
    }

    /**
     * Each call advances index before use, so the first write goes to stream 0 and the second to
     * stream 1; the target stream is flushed and closed after the copy.
     */
    public boolean write(DescribedInputStream aStream, String aSourcePath)
            throws IOException {
        if (index < getStreamCount()) {
            index++;
        }

        OutputStream os = (OutputStream) streams.elementAt(index);
        StreamUtils.copy(aStream, os);
        os.flush();
        os.close();
        return true;
    }

    public OutputStream getStream(int aIndex) {
        // Indexes beyond the last stream give null.
        if (aIndex <= getStreamCount() - 1) {
            return (OutputStream) streams.elementAt(aIndex);
        }
        else {
            return null;
        }
    }
}
