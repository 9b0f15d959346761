/*
 * Checks that SizeParser.parseSize reads a count with an optional unit, in any case and with or
 * without a space, scaling by 1024, and rejects non-numeric counts.
 */
package archive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SizeParserTest {

    @Test
    public void unitsAreBinaryAndCaseInsensitive() {
        assertEquals(512L, SizeParser.parseSize("512"));
        assertEquals(512L, SizeParser.parseSize("512 B"));
        assertEquals(3L * 1024, SizeParser.parseSize("3kb"));
        // 2 GB is 2147483648, one past the int maximum, so the 2L keeps the expected product in
        // long arithmetic.
        assertEquals(2L * 1024 * 1024 * 1024, SizeParser.parseSize("2 GB"));
    }

    @Test(expected = NumberFormatException.class)
    public void textThatIsNoNumberIsRejected() {
        SizeParser.parseSize("lots MB");
    }
}
