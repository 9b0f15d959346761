/*
 * Date that prints with DateType.formatDate when useLocalFormat is set, and with
 * DateType.formatDateOnly otherwise.
 */
package archive;

import java.util.Date;

public class TimeStamp extends Date {
    private boolean useLocalFormat;

    @Override
    public String toString() {
        if (this.useLocalFormat) {
            return DateType.formatDate(this);
        }
        return DateType.formatDateOnly(this);
    }
}
