/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis to Clock users.
 */
package archive;

public class SystemClock implements Clock {

    public SystemClock() {}

    public long millis() {
        return System.currentTimeMillis();
    }

}
