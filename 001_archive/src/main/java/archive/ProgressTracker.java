package archive;

public interface ProgressTracker extends TaskListener2
{
    void onProgress(long delta);
    
    void awaitCompletion();

    /** Same as awaitCompletion, under the name extraction calls at the end of each entry. */
    default void onFinish() {
        awaitCompletion();
    }
}
