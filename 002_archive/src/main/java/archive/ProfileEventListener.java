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

}//end ProfileEventListener
