package arc.utils;

import archive.LocaleHolder;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers for the 'DD-MMM-YYYY [HH:MM:SS]' text form (with the symbolic values 'now', 'today'
 * and 'epoch' and relative expressions '<date> <+|-> <range> <unit>'), and a date value that
 * records whether it carries a date part and a time part.
 */
public class DateTime {

    private static final String DATE_FORMAT = "dd-MMM-yyyy";
    private static final String DATE_TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";

    /**
     * '<date> <+|-> <range> <unit>'; the greedy date part lets expressions chain, e.g.
     * "now - 1 day + 2 hour".
     */
    private static final Pattern RELATIVE = Pattern.compile(
        "^(.*\\S)\\s*([+-])\\s*(\\d+)\\s*(sec|min|hour|day|week|month|year)$",
        Pattern.CASE_INSENSITIVE);

    private Date date;
    private boolean hasDate;
    private boolean hasTime;

    public DateTime(Date date, boolean hasDate, boolean hasTime) {
        this.date = date;
        this.hasDate = hasDate;
        this.hasTime = hasTime;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The current date and time.
     */
    public static String formatNow() {
        return formatNow(true);
    }

    public static String formatNow(boolean withTime) {
        String pattern = withTime ? DATE_TIME_FORMAT : DATE_FORMAT;
        return new SimpleDateFormat(pattern, LocaleHolder.getLocale()).format(new Date());
    }

    /**
     * Same as parseDate(text, tz, true): the time is optional.
     */
    public static Date parseDate(String text, TimeZone tz) throws ParseException {
        return parseDate(text, tz, true);
    }

    /**
     * Reads a date with optional time, a symbolic value or a relative expression, in the given
     * zone (null means the default zone). Without withTime the time of day is dropped. Null text
     * gives null.
     */
    public static Date parseDate(String text, TimeZone tz, boolean withTime) throws ParseException {
        if (text == null) {
            return null;
        }
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        String s = text.trim();
        Date date;
        if (s.equalsIgnoreCase("now")) {
            date = new Date();
        } else if (s.equalsIgnoreCase("today")) {
            date = startOfDay(new Date(), tz);
        } else if (s.equalsIgnoreCase("epoch")) {
            date = new Date(0);
        } else {
            date = parseRelativeDate(s, tz);
            if (date == null) {
                SimpleDateFormat format = new SimpleDateFormat(
                    s.indexOf(':') == -1 ? DATE_FORMAT : DATE_TIME_FORMAT, LocaleHolder.getLocale());
                date = parseWithFormat(format, s, tz, true);
            }
        }
        return withTime ? date : startOfDay(date, tz);
    }

    /**
     * The whole text must match the format, read strictly in the given zone (null means the
     * default zone). Without withTime the time of day is dropped.
     */
    public static Date parseWithFormat(SimpleDateFormat format, String text, TimeZone tz, boolean withTime)
    throws ParseException {
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        format.setTimeZone(tz);
        format.setLenient(false);
        String s = text.trim();
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(s, pos);
        if (date == null || pos.getIndex() != s.length()) {
            int at = (date == null) ? pos.getErrorIndex() : pos.getIndex();
            throw new ParseException("Unparseable date: \"" + text + "\"", Math.max(at, 0));
        }
        return withTime ? date : startOfDay(date, tz);
    }

    /**
     * Evaluates '<date> <+|-> <range> <unit>', unit one of [sec,min,hour,day,week,month,year], in
     * the given zone (null means the default zone). Returns null when the text is not of that
     * form; throws when its date part cannot be read.
     */
    public static Date parseRelativeDate(String text, TimeZone tz) throws ParseException {
        if (text == null) {
            return null;
        }
        Matcher m = RELATIVE.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        Date base = parseDate(m.group(1), tz, true);
        int amount;
        try {
            amount = Integer.parseInt(m.group(3));
        } catch (NumberFormatException e) {
            throw new ParseException("Range out of bounds in date expression: \"" + text + "\"", m.start(3));
        }
        if (m.group(2).equals("-")) {
            amount = -amount;
        }
        String unit = m.group(4).toLowerCase();
        int field;
        if (unit.equals("sec")) {
            field = Calendar.SECOND;
        } else if (unit.equals("min")) {
            field = Calendar.MINUTE;
        } else if (unit.equals("hour")) {
            field = Calendar.HOUR_OF_DAY;
        } else if (unit.equals("day")) {
            field = Calendar.DAY_OF_MONTH;
        } else if (unit.equals("week")) {
            field = Calendar.WEEK_OF_YEAR;
        } else if (unit.equals("month")) {
            field = Calendar.MONTH;
        } else {
            field = Calendar.YEAR;
        }
        Calendar cal = Calendar.getInstance(tz, LocaleHolder.getLocale());
        cal.setTime(base);
        cal.add(field, amount);
        return cal.getTime();
    }

    /**
     * Midnight at the start of the date's day in the given zone.
     */
    private static Date startOfDay(Date date, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz, LocaleHolder.getLocale());
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
