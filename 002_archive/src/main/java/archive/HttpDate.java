package archive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class formats dates for use in HTTP headers.
 */
public class HttpDate {

  /**
   * A new formatter is built per call because SimpleDateFormat is not thread-safe. The zone prints
   * as "+0000".
   */
  public static String format(Date date) {
    TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
    formatter.setTimeZone(gmtZone);
    return formatter.format(date);
  }
}
