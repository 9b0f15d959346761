/*
 * A Date whose text form is chosen per instance: with the flag set it prints date and time,
 * otherwise the date only, through DateFormatter's locale-aware helpers.
 */
package archive;

import java.util.Date;

public class FormattedDate extends Date {
    
    private boolean dateTimeFormat;

    public void setDateTimeFormat(boolean dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String toString() {
        if (dateTimeFormat) {
            return DateFormatter.formatDateTime(this);
        } else {
            return DateFormatter.formatDate(this);
        }
    }
}
