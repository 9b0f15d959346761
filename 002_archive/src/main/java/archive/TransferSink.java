/*
 * Destination that accepts described input streams and reports its stream capacity and count.
 */
package archive;

import java.io.IOException;

public interface TransferSink {

    int getCapacity();

    int getStreamCount();

    void setStreamIndex(int aIndex);

    boolean write(DescribedInputStream aStream, String aSourcePath)
            throws IOException;
}
