/*
 * Date value type that parses through arc.utils.DateTime and formats with "dd-MMM-yyyy" patterns.
 * withTime, true by default, selects parsing, formatting and description with or without a time
 * part; INSTANCE keeps the time and DATE_ONLY drops it. normalize rewrites "now", "today", "epoch"
 * and relative expressions into absolute text that parse can then read.
 */
package archive;

import arc.utils.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Represents a date or a time or both.
 *
 */

public class DateType extends ValueType {

    public int typeCode() {
        return 4;
    }

    public String getTypeName() {
        return typeName();
    }

    public static String typeName() {
        return "date";
    }

    public void setWithTime(boolean on) {
        this.withTime = on;
    }

    public boolean sameType(ValueType vt) {
        if ( !super.sameType(vt) ) return false;
        DateType that = (DateType)vt;
        if ( this.withTime != that.withTime ) return false;
        return true;
    }

    public boolean accepts(String sqlDate) {
        if ( sqlDate == null ) return false;
        try {
            // Any parse failure, whether ParseException, a runtime error or a null result, makes
            // the value unacceptable rather than propagating.
            if ( (Date)parse(sqlDate) == null ) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Parses the value using the default date format.
     */

    public Object parse(Object formatted)
    throws ParseException {
        return parse(formatted, null);
    }

    public Object parse(Object formatted, String format)
    throws ParseException {
        // Date objects pass through unchanged. Without a format, the default time zone and
        // withTime decide how the text is read; with a format, a SimpleDateFormat is built for
        // every call.
        if ( formatted instanceof Date ) return formatted;
        if ( format == null ) return parseDate(formatted.toString(), withTime);
        return parseDate(
            new SimpleDateFormat(format),
            formatted.toString(),
            TimeZone.getDefault(),
            withTime
        );
    }

    /**
     * Resolves the symbolic values and relative expressions into
     * an absolute date string.
     */

    public String normalize(String input)
    throws ParseException {
        if ( input == null ) return input;
        // The symbolic words are matched ignoring case. "now" keeps hours, minutes and seconds,
        // while "today" keeps only the day, both in the LocaleHolder locale.
        if ( input.equalsIgnoreCase("now") )
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale()).format(new Date());
        if ( input.equalsIgnoreCase("today") )
            return new SimpleDateFormat("dd-MMM-yyyy", LocaleHolder.getLocale()).format(new Date());
        if ( input.equalsIgnoreCase("epoch") )
            return formatEpoch()  ;
        // A relative expression is resolved to a Date and written back with the time included;
        // text that is neither symbolic nor relative falls through unchanged.
        Date test = DateTime.parseRelative(input, null);
        if ( test != null )
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale()).format(test);
        // not a symbolic or relative value: returned unchanged.
        return input;
    }


    public static String formatEpoch() {
        // Date(0) is formatted in the JVM default time zone. With UTC and an English locale this
        // gives "01-Jan-1970 00:00:00"; in other zones the text differs.
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale()).format(new Date(0));
    }

    public static Date parseDate(String sqlDate)
    throws ParseException {
        // This method and parseDateDefaultZone are identical; both use DateTime.parseDate with the
        // default zone and ignore withTime.
        return parseDate(sqlDate, TimeZone.getDefault());
    }

    public static Date parseDateDefaultZone(String sqlDate)
    throws ParseException {
        return parseDate(sqlDate, TimeZone.getDefault());
    }

    public static Date parseDate(String sqlDate, boolean withTime)
    throws ParseException {
        return parseDate(sqlDate, TimeZone.getDefault(), withTime);
    }

    public static Date parseDate(String sqlDate, TimeZone tz)
    throws ParseException {
        return DateTime.parseDate(sqlDate, tz);
    }

    public static Date parseDate(String sqlDate, TimeZone tz, boolean withTime)
    throws ParseException {
        // Unlike the two-argument variant above, this one calls parseDateOrTime so the withTime
        // flag decides whether a time part is read.
        return DateTime.parseDateOrTime(sqlDate, tz, withTime);
    }

    public static Date parseDate(SimpleDateFormat format, String sqlDate, TimeZone tz, boolean withTime)
    throws ParseException {
        return DateTime.parseWithFormat(format, sqlDate, tz, withTime);
    }

    public String describe() {
        if ( withTime ) return DESCRIPTION_WITH_TIME;
        else return DESCRIPTION_DATE_ONLY;
    }

    public static String formatDate(Date date) {
        if ( date == null ) return null;
        return formatDate(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", LocaleHolder.getLocale()), date);
    }

    public static String formatDate(DateFormat format, Date date) {
        return format.format(date);
    }

    public static String formatDateOnly(Date date) {
        if ( date == null ) return null;
        return formatDateOnly(new SimpleDateFormat("dd-MMM-yyyy", LocaleHolder.getLocale()), date);
    }

    public static String formatDateOnly(DateFormat format, Date date) {
        // A null date yields null here as well as in the convenience overload.
        if ( date == null ) return null;
        return format.format(date);
    }

    public String format2(Object obj) {
        if ( obj instanceof String ) return (String)obj;
        Date date = (Date)obj;
        // A TimeStamp is rendered by its own toString, regardless of withTime.
        if ( date instanceof TimeStamp )
            return ((TimeStamp)date).toString();
        if ( withTime )
            return formatDate(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss"), date);
        else
            return formatDateOnly(new SimpleDateFormat("dd-MMM-yyyy"), date);
    }

    public Class getValueClass() {
        return Date.class;
    }

    private static DateType createDateOnly() {
        DateType type = new DateType();
        type.setWithTime(false);
        return type;
    }

    public static final DateType INSTANCE = new DateType();

    public static final DateType DATE_ONLY = createDateOnly();

    /**
     * formatEpoch runs during class initialisation, so this text embeds the epoch as formatted in
     * the zone and locale in effect when the class loads.
     */
    public static final String DESCRIPTION_WITH_TIME =
        "Date in the format 'DD-MMM-YYYY' or 'DD-MMM-YYYY HH:MM:SS'"+
        " with a 24 hour clock. The time is optional. Dates use the"+
        " proleptic Gregorian and Julian calendar. Dates also support"+
        " the symbolic values: ['now' is current time, 'today' is"+
        " current date, 'epoch' is the origin of time values ("+
        formatEpoch()+")]. Expressions of the form:"+
        " '<date> <+|-> <range> <unit>' where unit is one of:"+
        " [sec,min,hour,day,week,month,year]";

    public static final String DESCRIPTION_DATE_ONLY =
        "Date in the format 'DD-MMM-YYYY'."+
        " Dates use the"+
        " proleptic Gregorian and Julian calendar. Dates also support"+
        " the symbolic values: ['now' is current time, 'today' is"+
        " current date, 'epoch' is the origin of date values ("+
        formatDateOnly(new Date(0))+")]. Expressions of the form:"+
        " '<date> <+|-> <range> <unit>' where unit is one of:"+
        " [sec,min,hour,day,week,month,year]";

    private static TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * New instances parse and format with time unless setWithTime(false) is called.
     */
    private boolean withTime = true;

}
