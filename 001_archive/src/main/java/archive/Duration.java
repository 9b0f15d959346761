/*
 * Holds a length of time split into days, hours, minutes, seconds and milliseconds, and renders it
 * as text or converts it to total milliseconds or seconds.
 */
package archive;

import java.text.NumberFormat;

/**
 * Simple object that represents a length of time.
 */
public class Duration
{
  private int days;
  private int hours;
  private int minutes;
  private int seconds;
  private int millis;

  public int getDays()
  {  return days;
  }

  public int getHours()
  {  return hours;
  }

  public int getMinutes()
  {  return minutes;
  }

  public int getSeconds()
  {  return seconds;
  }

  public int getMillis()
  {  return millis;
  }

  /**
   * Days appear only when positive, followed by zero-padded hh:mm:ss.mmm; for example 1 day, 2 h,
   * 3 min, 4 s and 5 ms gives "1 02:03:04.005".
   */
  public String toString()
  {
    String fmt = "";
    if (getDays() > 0)
    { 
      fmt += getDays() + " ";
    }
    NumberFormat nf2 = NumberFormat.getIntegerInstance();
    nf2.setMinimumIntegerDigits(2);
    fmt += nf2.format(getHours());
    fmt += ":";
    fmt += nf2.format(getMinutes());
    fmt += ":";
    fmt += nf2.format(getSeconds());
    fmt += ".";
    nf2.setMinimumIntegerDigits(3);
    fmt += nf2.format(getMillis());
    return fmt;
  }

  public long toMillis()
  {
    // Each product is computed in long, so large day counts do not overflow.
    return (long) this.millis + 
           this.seconds * 1000L + 
           this.minutes * (1000L * 60) + 
           this.hours   * (1000L * 60 * 60) + 
           this.days    * (1000L * 60 * 60 * 24);
  }

  /**
   * For example, 1 min 30 s 250 ms is 90250 ms, giving 90.25.
   */
  public double toSeconds()
  {
    return this.toMillis() / 1000.0;
  }
}
