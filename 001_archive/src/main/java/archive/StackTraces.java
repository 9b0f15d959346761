/*
 * Captures the current thread's stack and formats stack traces as text, one "at
 * class.method(location)" line per frame. currentStackTrace removes the first three frames. Both
 * string forms are built by appendFrames.
 */
package archive;

import java.util.Arrays;

public class StackTraces {
    /**
     * currentThread is Thread's static method reached through the subclass, so this works on any
     * thread, pooled or not.
     */
    public static StackTraceElement[] currentStackTrace() {
        return dropFrames(PooledThread.currentThread().getStackTrace());
    }

    public static String currentStackTraceString() {
        return toStackString(currentStackTrace());
    }

    // Skips the frames of getStackTrace and of this helper class itself.
    private static StackTraceElement[] dropFrames(StackTraceElement[] e) {
        return Arrays.copyOfRange(e, 3, e.length);
    }

    public static String toStackString(StackTraceElement[] e) {
        return toStackString(e, 0);
    }

    /**
     * A null array gives the empty string.
     */
    public static String toStackString(StackTraceElement[] e, int indentSpaces) {
        if (e == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        appendFrames(buffer, e, indentSpaces);
        return buffer.toString();
    }

    /**
     * The location is "native code", "unknown file" when there is no file name, or otherwise
     * file:line. The indent spaces go after each newline, so they prefix the next frame and also
     * trail the last one. With an indent of 2 the text is "at A.m(A.java:5)\n  at B.n(B.java:9)\n
     * ".
     */
    public static void appendFrames(StringBuffer buffer, StackTraceElement[] trace, int indentSpaces) {
        if (trace != null) {
            for (int i = 0; i < trace.length; i++) {
                StackTraceElement element = trace[i];
                buffer.append("at ");
                buffer.append(element.getClassName());
                buffer.append(".");
                buffer.append(element.getMethodName());
                buffer.append("(");
                if (element.isNativeMethod()) {
                    buffer.append("native code");
                } else if (element.getFileName() == null) {
                    buffer.append("unknown file");
                } else {
                    buffer.append(element.getFileName());
                    buffer.append(":");
                    buffer.append(element.getLineNumber());
                }
                buffer.append(")");
                buffer.append("\n");
                int i2 = 0;
                while (i2 < indentSpaces) {
                    buffer.append(" ");
                    i2++;
                }
            }
        }
    }
}
