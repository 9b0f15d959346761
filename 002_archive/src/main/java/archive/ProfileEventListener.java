package archive;

/**
 * Callbacks fired while a profile is matched; construct is the matcher involved and path the entry
 * it was applied to.
 */
public interface ProfileEventListener {
    public void reportStart(FileMatcher construct, String path, long id);

    public void reportEnd(FileMatcher construct, String path, long id);

    public void reportMatch(FileMatcher construct, String path, long id);

    public void reportSkip(FileMatcher construct, String path, long id);

    public void reportProgress(long numBytes);

    public void reportEnter(FileMatcher construct, String path);

    public void reportResult(FileMatcher construct, String path, long id);

    public void reportError(FileMatcher construct, String path, Throwable t);

    public void reportLeave(FileMatcher construct, String path);

    // The compiler's names for the callbacks above.

    public default void fileStarted(FileMatcher construct, String path, long size) {
        reportStart(construct, path, size);
    }

    /** A file that has not settled yet is being waited on. */
    public default void fileWaiting(FileMatcher construct, String path, long size) {
        reportEnd(construct, path, size);
    }

    public default void fileMatched(FileMatcher construct, String path, long size) {
        reportMatch(construct, path, size);
    }

    public default void fileSkipped(FileMatcher construct, String path, long size) {
        reportSkip(construct, path, size);
    }

    public default void bytesProcessed(long numBytes) {
        reportProgress(numBytes);
    }

    /** A file that does not exist or cannot be read is left out. */
    public default void fileUnreadable(FileMatcher construct, String path) {
        reportEnter(construct, path);
    }

    public default void fileCompleted(FileMatcher construct, String path, long size) {
        reportResult(construct, path, size);
    }

    /** A transient failure was caught; the file will be retried. */
    public default void transientFailure(FileMatcher construct, String path, Throwable t) {
        reportError(construct, path, t);
    }

    /** Processing is about to be retried. */
    public default void retrying(FileMatcher construct, String path) {
        reportLeave(construct, path);
    }

}//end ProfileEventListener
