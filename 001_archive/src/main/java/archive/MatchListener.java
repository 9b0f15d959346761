package archive;

/**
 * Callbacks for the stages of a matching run; the numeric value passed in has meaning only to the
 * caller.
 */
public abstract interface MatchListener {
    public abstract void onStart(CompileTask task, String path, long value);

    public abstract void onEnd(CompileTask task, String path, long value);

    public abstract void onMatch(CompileTask task, String path, long value);

    public abstract void onSkip(CompileTask task, String path, long value);

    public abstract void onProgress(long value);

    /**
     * onFailure has no value, while onException carries the error that was thrown.
     */
    public abstract void onFailure(CompileTask task, String path);

    public abstract void onError(CompileTask task, String path, long value);

    public abstract void onException(CompileTask task, String path, Throwable error);

    public abstract void onDone(CompileTask task, String path);
}
