package archive;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Supplies the current time from a time source
 * 
 */
public class SystemTime {
    /**
     * Get the number of milliseconds elapsed since January 1, 1970 UTC.
     * 
     * @return The epoch time
     */
    public static long currentTimeMillis() {
        // All time reads go through the static source, so every caller sees the same clock.
        return m_timeSource.getTimeMillis();
    }

    /**
     * Defaults to the system clock.
     */
    private static TimeSource m_timeSource = new SystemTimeSource();
    private static RuntimeMXBean m_runtimeBean = ManagementFactory.getRuntimeMXBean();
}
