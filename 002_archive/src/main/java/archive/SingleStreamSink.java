/*
 * Sink with room for one stream: instead of copying data it keeps a reference to the stream and
 * its name for a caller to read through getStream.
 */
package archive;

public class SingleStreamSink implements TransferSink {

    private DescribedInputStream stream;
    private String name;
    private boolean streamSet;

    public SingleStreamSink() {
        this.stream = null;
        this.name = null;
        this.streamSet = false;
    }

    public String getName() {
        return name;
    }

    /**
     * Always returns false. The first call just stores the stream; a later call while a stream is
     * held throws unless streamSet is true, in which case the new stream is drained into a
     * counting null stream before it replaces the held one.
     */
    public boolean write(DescribedInputStream aStream, String aName) {
        try {
            if (this.stream != null) {
                if (!streamSet) {
                    throw new Exception(
                            "Attempt to set reference stream more than once!");
                }
                StreamUtils.copy(aStream,
                        CountingNullOutputStream.NULL_STREAM);
            }

            this.stream = aStream;
            this.name = aName;
            return false;
        } catch (Throwable t) {
            // Passes the exception on unchanged, even a checked one, without a throws clause on
            // write.
            throw rethrow(t);
        }
    }

    public int getStreamCount() {
        return 1;
    }

    public int getCapacity() {
        return 1;
    }

    public void setStreamIndex(int aIndex) {
        // ignored.
    }

    public DescribedInputStream getStream() {
        return stream;
    }

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type exists only so callers can write throw rethrow(t) as a
        // statement that ends the method; the method itself never returns normally.
        throw (T) thrown;
    }

}
