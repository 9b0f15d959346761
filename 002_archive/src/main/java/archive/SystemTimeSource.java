package archive;

/**
 * A TimeSource that supplies the operating system's system time
 * 
 */
public class SystemTimeSource implements TimeSource {
    @Override
    public long getTimeMillis() {
        // Wall-clock time, so it can jump if the system clock is changed.
        return System.currentTimeMillis();
    }
}
