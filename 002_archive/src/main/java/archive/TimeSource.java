package archive;

/**
 * Defines methods for retrieving the actual time
 * 
 */
public interface TimeSource {
    /**
     * Get the number of milliseconds elapsed since January 1, 1970 UTC.
     * 
     * @return The epoch time
     */
    public abstract long getTimeMillis();
}
