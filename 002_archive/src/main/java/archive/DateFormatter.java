/*
 * Date value type that parses text into Date through the library DateTime helpers, checks input,
 * rewrites symbolic values and formats dates back to text. Two shared instances exist: DATE_TIME
 * keeps the time part and DATE_ONLY, built by createDateOnlyType, drops it. The includeTime flag
 * chooses the lenient parser mode, the description and the output pattern. accepts is built on
 * parse, and parse without a pattern uses the lenient parser in the default time zone, while a
 * supplied pattern goes through SimpleDateFormat.
 */
package archive;

import arc.utils.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter extends ValueType {

    public static final DateFormatter DATE_TIME = new DateFormatter();
    /**
     * The date-only instance needs its flag cleared after construction, hence the helper.
     */
    public static final DateFormatter DATE_ONLY = createDateOnlyType();

    /**
     * Both descriptions are built once at class initialization, and their epoch text uses the JVM
     * default time zone and the LocaleHolder locale at that moment; in a zone five hours west of
     * UTC the epoch shows as 31-Dec-1969 19:00:00.
     */
    public static final String DESCRIPTION_WITH_TIME = "Date in the format 'DD-MMM-YYYY' or 'DD-MMM-YYYY HH:MM:SS' with a 24 hour clock. The time is optional. Dates use the proleptic Gregorian and Julian calendar." + " Dates also support the symbolic values: ['now' is current time, 'today' is current date, 'epoch' is the origin of time values (" + epochText() + ")]." + " Expressions of the form: '<date> <+|-> <range> <unit>' where unit is one of: [sec,min,hour,day,week,month,year]";

    public static final String DESCRIPTION_DATE_ONLY = "Date in the format 'DD-MMM-YYYY'. Dates use the proleptic Gregorian and Julian calendar." + " Dates also support the symbolic values: ['now' is current time, 'today' is current date, 'epoch' is the origin of date values (" + formatDate(new Date(0)) + ")]." + " Expressions of the form: '<date> <+|-> <range> <unit>' where unit is one of: [sec,min,hour,day,week,month,year]";

    private static TimeZone UTC = TimeZone.getTimeZone("UTC");

    private boolean includeTime = true;

    public void setIncludeTime(boolean b) {
        includeTime = b;
    }

    /**
     * The cast is reached only after super.sameType succeeds; beyond that, two date types are the
     * same only if both include or both omit the time.
     */
    public boolean sameType(ValueType type) {
        if (!super.sameType(type)) {
            return false;
        }
        DateFormatter dt = (DateFormatter) type;
        if (includeTime != dt.includeTime) {
            return false;
        }
        return true;
    }

    public boolean accepts(String val) {
        if (val == null) {
            return false;
        }
        // Any exception or a null result from parse counts as rejection, so callers get a boolean
        // and never a ParseException.
        try {
            Date date = (Date) parse(val);
            if (date == null) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public Object parse(Object val) throws ParseException {
        return parse(val, null);
    }

    public Object parse(Object val, String fmt) throws ParseException {
        // Date instances pass through unchanged, whatever includeTime says.
        if (val instanceof Date) {
            return val;
        }
        // Without a pattern, parsing is lenient and uses the default time zone; with a pattern, a
        // new SimpleDateFormat is built on each call, also in the default zone.
        if (fmt == null) {
            return parseDateLenient(val.toString(), includeTime);
        } else {
            return parseDateWithFormat(new SimpleDateFormat(fmt), val.toString(), TimeZone.getDefault(), includeTime);
        }
    }

    /**
     * Turns symbolic input into concrete text, ignoring case, so 'TODAY' works: 'now' gives date
     * and time, 'today' the date only, 'epoch' the epoch text, and a relative expression its
     * computed date with time. Null and any other text come back unchanged.
     */
    public String normalize(String value) throws ParseException {
        if (value == null) {
            return value;
        }
        if (value.equalsIgnoreCase("now")) {
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale()).format(new Date());
        }
        if (value.equalsIgnoreCase("today")) {
            return new SimpleDateFormat("dd-MMM-yyyy", LocaleHolder.getLocale()).format(new Date());
        }
        if (value.equalsIgnoreCase("epoch")) {
            return epochText();
        }
        // try see if it's a relative value expression
        Date dt = DateTime.parseRelativeDate(value, null);
        // A null result means the text is not a relative expression, so the original value falls
        // through.
        if (dt != null) {
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale()).format(dt);
        }
        return value;
    }

    /**
     * Date(0) is the epoch instant; it is formatted in the JVM default time zone, so the
     * wall-clock text shifts with that zone.
     */
    public static String epochText() {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale()).format(new Date(0));
    }

    /**
     * parseDate and parseDateDefaultZone both take the strict path in the default zone; the
     * lenient variants also pass includeTime.
     */
    public static Date parseDate(String val) throws ParseException {
        return parseDateInZone(val, TimeZone.getDefault());
    }

    public static Date parseDateDefaultZone(String val) throws ParseException {
        return parseDateInZone(val, TimeZone.getDefault());
    	}
    
    public static Date parseDateLenient(String val, boolean includeTime) throws ParseException {
        return parseDateInZoneLenient(val, TimeZone.getDefault(), includeTime);
    }

    public static Date parseDateInZone(String val, TimeZone tz) throws ParseException {
        return DateTime.parseDate(val, tz);
    }

    public static Date parseDateInZoneLenient(String val, TimeZone tz, boolean includeTime) throws ParseException {
        return DateTime.parseDate(val, tz, includeTime);
    }

    public static Date parseDateWithFormat(SimpleDateFormat fmt, String val, TimeZone tz, boolean includeTime) throws ParseException {
        return DateTime.parseWithFormat(fmt, val, tz, includeTime);
    }

    public String describe() {
        if (includeTime) {
            return DateFormatter.DESCRIPTION_WITH_TIME;
        } else {
            return DateFormatter.DESCRIPTION_DATE_ONLY;
        }
    }

	public int typeCode()	{
		return 4;
	}
	public String getTypeName()	{
		return DateFormatter.typeName();
	}

	public static String typeName()	{
		return "date";
	}

    /**
     * Null in gives null out; a new formatter is made per call because SimpleDateFormat instances
     * are not thread-safe to share.
     */
    public static String formatDateTime(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale());
        return formatWith(format, date);
    }

    /**
     * Unlike formatDateWith, there is no null check, so d must be non-null.
     */
    public static String formatWith(DateFormat dtFormat, Date d) {
	    String dateString = dtFormat.format(d);
	    return dateString;
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", LocaleHolder.getLocale());
        return formatDateWith(format, date);
    }

    public static String formatDateWith(DateFormat dtFormat, Date d) {
        if (d == null) {
            return null;
        }
        return dtFormat.format(d);
    }

    /**
     * Strings count as already formatted, and FormattedDate uses its own choice of pattern;
     * anything else must be a Date. These patterns are built without the LocaleHolder locale, so
     * month abbreviations follow the JVM default locale, unlike formatDate and formatDateTime.
     */
    public String format2(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        Date date = (Date) value;
        if (date instanceof FormattedDate) {
            return ((FormattedDate) date).toString();
        }
        if (includeTime) {
            return formatWith(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss"), date);
        } else {
            return formatDateWith(new SimpleDateFormat("dd-MMM-yyyy"), date);
        }
    }

    private static DateFormatter createDateOnlyType() {
        DateFormatter dateOnlyType = new DateFormatter();
        dateOnlyType.setIncludeTime(false);
        return dateOnlyType;
    }

    public Class getValueClass() {
        return Date.class;
    }
}
