/*
 * Holds a named value with a millisecond timestamp and renders it as its age relative to a given
 * time.
 */
package archive;

import java.text.NumberFormat;

class CallStackEntry
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private String name;
  private Object value;
  private long time;



  //////////////////////////////////////////////////////////////////////////////
  //
  //  PROPERTY OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public String getName()
  {

    return name;
  
  } // getName()



  public Object getValue()
  {

    return value;
  
  } // getValue()



  public long getTime()
  {

    return time;
  
  } // getTime()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public String toString()
  {

    return formatAgo (SystemTime.currentTimeMillis());

  } // toString()



  public String formatAgo (long now)
  {

    NumberFormat nf = NumberFormat.getNumberInstance();

    nf.setMaximumFractionDigits (3);

    // Age is in seconds, printed with up to three fraction digits in the default locale; e.g. now
    // minus time of 1500 ms gives "1.5 sec(s) ago: name: value".
    double age = (double) (now - getTime()) / 1000;

    // The value is joined by string concatenation, so a null value prints as "null".
    return nf.format (age) + " sec(s) ago: " +
            getName() + ": " + getValue();

  } // formatAgo()



} // CallStackEntry
