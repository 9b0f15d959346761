package archive;

public interface ProgressTracker
{
    void onProgress(long delta);
    
    void awaitCompletion();
}
