/*
 * Orders Dates by calendar day: two dates on the same day compare equal, and other dates compare
 * by the sign of their millisecond difference.
 */
package archive;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public final class DayComparator
  implements Comparator
{

  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTOR
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public DayComparator()
  {
    
  } // DayComparator()
  
  
    
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////     
 
  public int compareByDay (Date a, Date b)
  {
   
    long di = a.getTime() - b.getTime();

    // Dates more than 24 hours apart cannot fall on the same day, so the sign of the difference
    // decides the order without a Calendar.
    if (Math.abs (di) > (1000l * 60l * 60l * 24l))
      return SignUtils.signum (di);
        
    ////// difference is at most 24 hours
    
    Calendar calendar = Calendar.getInstance();
    
    // The day of year comes from Calendar.getInstance in the default time zone; e.g. 23:00 and
    // 01:00 the next day are two hours apart but fall on different days, so they are not equal.
    calendar.setTime (a);
    
    int am = calendar.get (Calendar.DAY_OF_YEAR);
        
    calendar.setTime (b);
    
    int bm = calendar.get (Calendar.DAY_OF_YEAR);
    
    ////// compare day of year and return result
    
    if (am == bm)
      return 0;
    else
      return SignUtils.signum (di);    
    
  } // compareByDay()
  
  
  
  public int compare (Object a, Object b)
  {
    
    return compareByDay ((Date) a, (Date) b);
    
  } // compare()
  
  
  
} // DayComparator
