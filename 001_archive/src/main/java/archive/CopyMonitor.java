package archive;

/**
 * Lets a copy operation be monitored. The monitor is asked by the copy
 * operation how many bytes it may read before it asks again whether
 * to abort.
 *
 */
public interface CopyMonitor {
    /** @return the maximum number of bytes to read before the monitor is asked again */
    long getChunkLimit();

    /** @return true if the execution should terminate */
    boolean shouldAbort();

}
