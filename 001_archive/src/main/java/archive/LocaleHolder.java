/*
 * Gives each thread its own locale, falling back to the JVM default when none was set.
 */
package archive;

import java.util.Locale;

public class LocaleHolder
{
  public static ThreadLocal threadLocale = new ThreadLocal();

  public static Locale getLocale()
  { 
    Locale locale = (Locale) threadLocale.get();
    if (locale == null)
      locale = Locale.getDefault();
    return locale;
  }
}
