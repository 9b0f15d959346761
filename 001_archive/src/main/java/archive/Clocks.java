package archive;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Static access to the clock used for time measurements.
 *
 */

public class Clocks {

    public static long currentMillis() {
        return clock.millis();
    }

    /**
     * Every caller of currentMillis shares this one SystemClock.
     */
    private static Clock clock = new SystemClock();

    //
    // private static RuntimeMXBean runtimeBean
    //
    // Runtime MXBean of the running JVM; not read anywhere in this class.
    //

    private static RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();


}
