/*
 * Builds one log line from optional thread and manager prefixes, a timestamp, a level name and the
 * message, using a pooled builder. Each part is followed by a colon.
 */
package archive;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFormatter {
    private static boolean[] levelEnabled = new boolean[8];

    static {
        for (int i = 0; i < levelEnabled.length; i++) {
            levelEnabled[i] = true;
        }
    }

    /**
     * With thread true for thread 12 named main, mgr io and level 2, the result is [12 main]:io:,
     * then the timestamp, then :WARN: and the message.
     */
    public static String format2(int level, String mgr, String msg, boolean thread) {
        PooledStringBuilder sb = StringBufferPool.acquire();

        // The finally block returns the builder to the pool even if formatting throws.
        try {
            if (thread) {
                Thread current = Thread.currentThread();
                sb.append("[");
                sb.append(Long.valueOf(current.getId()));
                sb.append(" ");
                sb.append(current.getName());
                sb.append("]");
                sb.append(":");
            }

            if (mgr != null) {
                sb.append(mgr);
                sb.append(":");
            }

            // A new SimpleDateFormat per call means no formatter instance is shared between
            // threads.
            sb.append(
                    new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS").format(new Date()));
            sb.append(":");
            sb.append(levelName(level));
            sb.append(":");
            sb.append(msg);

            return sb.toString();
        } finally {
            StringBufferPool.release(sb);
        }
    }

    /**
     * Maps levels 0 to 7 to names; any other value, such as 8 or -1, gives UNKNOWN.
     */
    private static String levelName(int level) {
        switch (level) {
        case 0:
            return "AUTH";
        case 1:
            return "ERROR";
        case 2:
            return "WARN";
        case 3:
            return "INFO";
        case 4:
            return "IN";
        case 5:
            return "OUT";
        case 6:
            return "EXEC-TIME";
        case 7:
            return "NESTED";
        }

        return "UNKNOWN";
    }
}
