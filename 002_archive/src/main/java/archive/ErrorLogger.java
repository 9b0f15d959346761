package archive;

/**
 * Logs a failure that is handled where it happens: an ERROR line with the stack trace goes to
 * System.out, where every message of the program is written.
 */
public class ErrorLogger {

    public static void log(Throwable t) {
        // Only logs; the throwable is not rethrown, so the caller decides what follows.
        System.out.println(LogFormatter.format2(1, null, Exceptions.getStackTrace(t), true));
    }

}
