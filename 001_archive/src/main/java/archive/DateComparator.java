package archive;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * DateComparator can be used to compare whether two dates are equal.
 * This differs with the method Date.equals(Object date), in that the time
 * part of the Date data values is ignored. To compare Dates where millisecond
 * accuracy is required, the method Date.equals(Object date) must be used.
 * This class provides an alternate date comparator to provide equality
 * testing on only the day components of a java.util.Date data value.
 */
public final class DateComparator implements Comparator
{
  public DateComparator()
  { }

  /**
   * Compare for equality two dates (a | b), ignoring their time parts.
   * @return an integer, interpretable as:  a < b -> -1;   a > b -> +1;   a == b: 0
   */
  public int compareDates(Date a, Date b)
  {
    long diff = a.getTime() - b.getTime();
    // more than one day (in milliseconds) apart
    if (Math.abs(diff) > 86400000L)
      return Sign.signum(diff);

    Calendar aCal = Calendar.getInstance();
    aCal.setTime(a);
    // Compares only the day of the year, which is enough because the two dates are at most one day
    // apart.
    int aDay = aCal.get(Calendar.DAY_OF_YEAR);
    aCal.setTime(b);
    int bDay = aCal.get(Calendar.DAY_OF_YEAR);

    // Close dates on different days are ordered by their millisecond difference.
    if (aDay == bDay)
      return 0;
    else
      return Sign.signum(diff);
  }

  public int compare(Object o1, Object o2)
  {  return compareDates((Date) o1, (Date) o2);
  }
}
