package archive;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger is a utility class for formatting strings, based on:
 *   the string to be used as prefix,
 *   the message level,
 *   whether the thread name and id should be used.
 * The Logger.format3(...) method is a key method to use for formatting logging 
 * messages.
 */
public class Logger
{
  /**
   * Not read by any method of this class.
   */
  private static boolean[] enabledLevels = 
    {     true,     true,     true,     true,     true,     true,     true,     true };
    
  public static String format3(int level, String prefix, String basicMessage, 
                               boolean includeThreadNameAndId)
  {
    // The buffer comes from a shared pool and is always returned in the finally block, even when
    // formatting throws.
    PooledStringBuilder sb = BufferPool2.obtain();  
    try
    {
      // With thread info on, the output is "[id name]:", then the prefix and a colon, then the
      // date, the level name and the message.
      if (includeThreadNameAndId)
      { Thread thread = Thread.currentThread();
        sb.appendString("[");
        sb.appendObject(thread.getId());
        sb.appendString(" ");
        sb.appendString(thread.getName());
        sb.appendString("]");
        sb.appendString(":");
      } 
  
      if (prefix != null)
      { sb.appendString(prefix);
        sb.appendString(":");
      }
      
      String fmt = "dd-MMM-yyyy HH:mm:ss.SSS";
      // A new formatter is created for every call, since SimpleDateFormat is not safe to share
      // between threads.
      java.text.DateFormat fmter = new SimpleDateFormat(fmt);
      sb.appendString(fmter.format(new Date()));
      sb.appendString(":");
      sb.appendString(levelName(level));
      sb.appendString(":");
      sb.appendString(basicMessage);
        
      return sb.toString();
    }
    
    finally
    { BufferPool2.release(sb);
    }
  }
 
   /**
    * Levels outside 0 to 7 print as UNKNOWN.
    */
   private static String levelName(int level)
   { switch (level)
      { case 0: return "AUTH";
        case 1: return "ERROR";
        case 2: return "WARN";
        case 3: return "INFO";
        case 4: return "IN";         
        case 5: return "OUT";     
        case 6: return "EXEC-TIME";
        case 7: return "NESTED";
        default: return "UNKNOWN";
      }
   }
}
