/*
 * One labelled trace record with a payload and a millisecond timestamp; toString shows its age
 * relative to Clocks.currentMillis.
 */
package archive;

import java.text.NumberFormat;

class TraceEntry
{
  private String label;
  private Object payload;
  private long   timestamp;

  public String getLabel()
  {  return this.label;
  }

  public Object getPayload()
  {  return this.payload;
  }

  public long getTimestamp()
  {  return this.timestamp;
  }

  public String toString()
  {  return describeAge(Clocks.currentMillis());
  }

  public String describeAge(long now)
  {
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumFractionDigits(3);
    // In a locale using a dot, a timestamp 1234 ms before now reads "1.234 sec(s) ago: label:
    // payload".
    double seconds = (now - getTimestamp()) / 1000.0;
    String ageDescr = nf.format(seconds);
    return ageDescr + " sec(s) ago: " + getLabel() + ": " + getPayload();
  }
}
