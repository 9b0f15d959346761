/*
 * Callback interface for matcher events. Every method but onProgress names the matcher and path.
 * onException adds the thrown error, and five others add a long value.
 */
package archive;

public abstract interface MatchListener {
    public abstract void onStart(FileMatcher task, String path, long value);

    public abstract void onEnd(FileMatcher task, String path, long value);

    public abstract void onMatch(FileMatcher task, String path, long value);

    public abstract void onSkip(FileMatcher task, String path, long value);

    public abstract void onProgress(long value);

    public abstract void onFailure(FileMatcher task, String path);

    public abstract void onError(FileMatcher task, String path, long value);

    public abstract void onException(FileMatcher task, String path, Throwable error);

    public abstract void onDone(FileMatcher task, String path);
}
