/*
 * Converts between Date values and strings in two fixed server patterns and two replaceable client
 * patterns, formats millisecond durations, and does calendar arithmetic and comparisons through
 * Date's local year, month and day fields. The client patterns sit in static fields shared by all
 * callers, so the setters change every later client parse and format. The add and subtract methods
 * change their argument in place, while the dateAfter and dateBefore methods first copy it with
 * duplicate.
 */
package arc.mf.client.util;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.Date;

/**
 * Class for handling/parsing/manipulating dates.
 */
public class DateTime { 

	/**
	 * Both server formats and the initial client formats use these patterns: two-digit day,
	 * abbreviated month name, four-digit year, then optional 24-hour time.
	 */
	public static final String DATE_TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";
	public static final String DATE_FORMAT = "dd-MMM-yyyy";

	public static final DateTimeFormat SERVER_DATE_FORMAT = DateTimeFormat.getFormat(DATE_FORMAT);
	public static final DateTimeFormat SERVER_DATE_TIME_FORMAT = DateTimeFormat.getFormat(DATE_TIME_FORMAT);
	/**
	 * The client formats start equal to the server ones, and only the setters below replace them.
	 */
	private static DateTimeFormat _defaultClientDateFormat = DateTimeFormat.getFormat(DATE_FORMAT);
	private static DateTimeFormat _defaultClientDateTimeFormat = DateTimeFormat.getFormat(DATE_TIME_FORMAT);
	
	public static Date parseServerDate(String dateTime) throws Throwable {
		String dv = dateTime;
		// A value with no space is taken as date-only and padded to midnight, so one date-time
		// pattern parses both forms.
		if(dv.indexOf(' ')==-1) {
			dv += " 00:00:00";
		}
		try {
			Date d = SERVER_DATE_TIME_FORMAT.parse(dv);
			if(d==null) {
				return null;
			} else {
				return d;
			}
		} catch (Throwable pe) {
			// Any parse failure is rethrown as a checked Exception that quotes the caller's
			// original string, not the padded one.
			throw new Exception("Unparseable date: '" + dateTime + "'");
		}
	}
	
	public static Date parseClientDate(String date) throws Throwable {
		if (date == null)
			return null;
		return clientDateFormat().parse(date);
	}
	
	public static Date parseClientDateTime(String dateTime) throws Throwable {
		return parseClientDateTime(dateTime, true);
	}

	public static Date parseClientDateTime(String dateTime, boolean time) throws Throwable {
		if (time) {
			return clientDateTimeFormat().parse(dateTime);
		}
		else {
			// With time false, a space picks the pattern: no space means date-only, otherwise the
			// full date-time pattern.
			int idx = dateTime.indexOf(' ');
			if (idx == -1) { 
				return clientDateFormat().parse(dateTime);
			}
			else {
				return clientDateTimeFormat().parse(dateTime);
			}
		}
	}
	
	public static String dateAsClientString(Date date) {
		return _defaultClientDateFormat.format(date);
	}

	public static String dateTimeAsClientString(Date date) {
		if(date==null) {
			return null;
		}
		return _defaultClientDateTimeFormat.format(date);
	}

	public static String dateTimeAsServerString(Date date) {
		if(date==null) {
			return null;
		}
		return SERVER_DATE_TIME_FORMAT.format(date);
	}

	public static String dateAsServerString(Date date) {
		if(date==null) {
			return null;
		}
		return SERVER_DATE_FORMAT.format(date);
	}

	public static String currentDateTimeInServerFormat() {
		return dateTimeAsServerString(new Date());
	}

	public static String currentDateTimeInClientFormat() {
		return clientDateTimeFormat().format(new Date());
	}

	public static DateTimeFormat clientDateFormat() {
		return _defaultClientDateFormat;
	}

	public static void setClientDateFormat(String format) {
		setClientDateFormat(DateTimeFormat.getFormat(format));
	}

	public static void setClientDateFormat(DateTimeFormat format) {
		_defaultClientDateFormat = format;
	}

	public static DateTimeFormat clientDateTimeFormat() {
		return _defaultClientDateTimeFormat;
	}

	public static void setClientDateTimeFormat(String format) {
		setClientDateTimeFormat(DateTimeFormat.getFormat(format));
	}

	public static void setClientDateTimeFormat(DateTimeFormat format) {
		_defaultClientDateTimeFormat = format;
	}

	public static String serverDateAsClientString(String date) {
		return clientDateFormat().format(SERVER_DATE_FORMAT.parse(date));
	}

	public static String serverDateTimeAsClientString(String date) {
		return clientDateTimeFormat().format(SERVER_DATE_TIME_FORMAT.parse(date));
	}

	
	public static String durationAsString(long time) {
		return durationAsString(time, false, false);
	}
	
	public static String durationAsString(long time, boolean displayDays,
			boolean displayMilliSecs) {

		String s;
		// Example: time 90061001 gives ms 1, secs 90061 % 60 = 1, mins 1501 % 60 = 1 and total
		// hours 25; with displayDays that is 1 day and 25 % 24 = 1, giving 1:01:01:01, and without
		// it 25:01:01.
		int ms = (int) (time % 1000L);
		long secs = (time / 1000L) % 60;
		long mins = (time / 60000L) % 60;
		NumberFormat nf = NumberFormat.getFormat("00");

		if (displayDays) {
			long hours = (time / 3600000L) % 24;
			long days = time / 86400000L;
			s = days + ":" + nf.format(hours) + ":" + nf.format(mins) + ":"
					+ nf.format(secs);
		} else {
			long hours = (time / 3600000L);
			s = nf.format(hours) + ":" + nf.format(mins) + ":" + nf.format(secs);
		}
		if (displayMilliSecs) {
			// Milliseconds are added without padding, so 1 ms gives ".1" and 250 ms gives ".250".
			s += "." + ms;
		}
		return s;
	}

	/**
	 * Tells if a year is a leap year.
	 * 
	 * @param year The year, e.g. 2011.
	 * 
	 * @return true if leap year.
	 */
	public static boolean isLeapYear(int year) {
		// Negative years always return false; otherwise 2000 is a leap year (divisible by 400),
		// 1900 is not (a century year) and 2024 is (divisible by 4).
		if (year < 0)
			return false;

		/*
		 * In a Gregorian Calendar, if the year is wholly divisible by 4, it's a leap year.
		 * Century years not evenly divisible by 400 are not leap years.
		 */

		return ( year % 400 == 0 ) || ( ( year % 100 != 0 ) && ( year % 4 == 0 ) );
	}
	

	/**
	 * Tells if a year of a date is a leap year.
	 * 
	 * @param d Input date.
	 * 
	 * @return true if leap year.
	 */
	public static boolean isLeapYear(Date d) {
		// Date.getYear() is relative to 1900.
		return isLeapYear(d.getYear() + 1900);
	}
	
	/**
	 * Tells how many days the month of a date has, taking leap years into account.
	 * 
	 * @param d Input date.
	 * 
	 * @return no of days.
	 */
	public static int numberOfDaysInMonth(Date d) {
		boolean isLeapYear = isLeapYear(d);
		// Months are zero-based, so 1 is February and 3, 5, 8 and 10 are April, June, September
		// and November; every other month falls through to 31.
		int month = d.getMonth(); // from 0 to 11.
		switch (month) {
		case 1:
			return isLeapYear ? 29 : 28;

		case 3:
		case 5:			
		case 8:
		case 10:
			return 30;
		}
		
		return 31;
	}
	
	public static void addDays(Date d, int days) {
		if(days==0) {
			return;
		} else {
			// Date.setDate normalises an out-of-range day, so adding 1 to the last day of a month
			// gives the 1st of the next month, and large counts roll across months and years.
			d.setDate(d.getDate()+days);
		}
	}

	public static Date dateAfterDays(Date d, int days) {
		// Copying first leaves the caller's date unchanged.
		Date dd = duplicate(d);
		addDays(dd, days);
		return dd;
	}

	public static Date nextDay(Date d) {
		return dateAfterDays(d, 1);
	}

	public static void subtractDays(Date d, int days) {
		if(days==0) {
			return;
		} else {
			d.setDate(d.getDate()-days);
		}
	}

	public static Date dateBeforeDays(Date d, int days) {
		Date dd = duplicate(d);
		subtractDays(dd, days);
		return dd;
	}

	public static Date prevDay(Date d) {
		return dateBeforeDays(d, 1);
	}

	public static void addMonths(Date d, int months) {
		// setMonth rolls past December into later years, and a day the target month lacks
		// overflows, so the 31st moved into a 30-day month lands on the 1st of the month after.
		d.setMonth(d.getMonth() + months);
	}

	public static Date dateAfterMonths(Date d, int months) {
		Date dd = duplicate(d);
		addMonths(dd, months);
		return dd;
	}

	public static void subtractMonths(Date d, int months) {
		d.setMonth(d.getMonth() - months);
	}

	
	public static Date dateBeforeMonths(Date d, int months) {
		Date dd = duplicate(d);
		subtractMonths(dd, months);
		return dd;
	}
	
	public static void addYears(Date d, int years) {
		d.setYear(d.getYear() + years);
	}

	public static Date dateAfterYears(Date d, int years) {
		Date dd = duplicate(d);
		addYears(dd, years);
		return dd;
	}

	public static void subtractYears(Date d, int years) {
		d.setYear(d.getYear() - years);
	}

	public static Date dateBeforeYears(Date d, int years) {
		Date dd = duplicate(d);
		subtractYears(dd, years);
		return dd;
	}

	public static Date duplicate(Date date) {
		if(date==null) {
			return null;
		}
		Date newDate = new Date();
		// The millisecond instant is copied into a new Date, so later setters on either object
		// leave the other unchanged.
		newDate.setTime(date.getTime());
		return newDate;
	}

	public static Date firstDayOfMonth(Date d) {
		// The three-argument constructor gives midnight local time and drops d's time of day.
		return new Date(d.getYear(), d.getMonth(), 1);
	}

	public static Date lastDayOfMonth(Date d) {
		return new Date(d.getYear(), d.getMonth(), numberOfDaysInMonth(d));
	}

	public static boolean sameDate(Date d1, Date d2) {
		if(d1==null && d2==null) {
			return true;
		}
		if(d1!=null && d2!=null) {
			// Only calendar fields are compared, so time of day is ignored; two nulls count as the
			// same and one null as different.
			return d1.getYear()==d2.getYear() && d1.getMonth()==d2.getMonth() && d1.getDate()==d2.getDate();
		} else {
			return false;
		}
	}

	public static boolean sameMonth(Date d1, Date d2) {
		if(d1==null && d2==null) {
			return true;
		}
		if(d1!=null && d2!=null) {
			return d1.getYear()==d2.getYear() && d1.getMonth()==d2.getMonth();
		} else {
			return false;
		}
	}

	public static boolean sameYear(Date d1, Date d2) {
		if(d1==null && d2==null) {
			return true;
		}
		if(d1!=null && d2!=null) {
			return d1.getYear()==d2.getYear();
		} else {
			return false;
		}
	}
	
	public static Date dayNoTime(Date d) {
		 return new Date(d.getYear(), d.getMonth(), d.getDate());
	}
	
}
