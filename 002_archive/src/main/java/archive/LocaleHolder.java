/*
 * Per-thread locale: callers set threadLocal on a thread, and getLocale returns that Locale or,
 * when none is set, the JVM default.
 */
package archive;

import java.util.Locale;

public class LocaleHolder
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  STATIC ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  public static ThreadLocal threadLocal = new ThreadLocal();


  //////////////////////////////////////////////////////////////////////////////
  //
  //  STATIC OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public static Locale getLocale()
  {

    Locale locale = (Locale) threadLocal.get();


    if (locale == null)
      locale = Locale.getDefault();

    return locale;

  } // getLocale()



} // LocaleHolder
