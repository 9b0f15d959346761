package archive;

/**
 * Source of the millisecond time returned by Clocks.
 */
public interface Clock {

    public long millis();
        // Return the time measured in milliseconds since some
        // fixed point in time.

}
