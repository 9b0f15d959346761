package archive;

import arc.exception.WrappedException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {
    /**
     * Handles a throwable, converting it into either an unchecked RuntimeException, or, if
     * a true java type it is rethrown. Declared to return an exception, which
     * means that it can be used like this with the compiler happy: <code>
     *
     * try {
     *     f();
     * } catch (Throwable t) {
     *     throw Exceptions.unchecked(t);
     * }
     *
     * </code> Of course, it really will always throw the exception.
     *
     * @param t The thrown exception
     * @return Never returns normally
     * @throws RuntimeException The original runtime exception, or a WrappedException
     * @throws Error          The original thrown Java error
     */
    public static RuntimeException unchecked(Throwable t) {
        // The Error check comes first so Errors are never wrapped. Runtime exceptions are rethrown
        // unchanged, and only checked throwables become WrappedException.
        if (t instanceof Error)
            throw (Error) t;
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        throw new WrappedException(t);
    }

    /**
     * Same as unchecked.
     */
    public static RuntimeException wrap(Throwable t) {
        return unchecked(t);
    }

    /**
     * Same as toStackString.
     */
    public static String getStackTrace(Throwable t) {
        return toStackString(t);
    }

    /**
     * Rethrows the given throwable if it is an Error, otherwise does nothing.
     *
     * @param t A throwable to check
     * @throws Error
     */
    public static void rethrowErrors(Throwable t) {
        if (t instanceof Error)
            throw (Error) t;
    }



    /**
     * For a RemoteFault, the type, detail and stack text come from the remote side instead of the
     * local trace. For example: "remote exception: T: detail: \nStack:\n...".
     */
    public static String summarize(Throwable t) {
        if (t instanceof RemoteFault) {
            final RemoteFault fault = (RemoteFault) t;
            String ans = "remote exception: " + fault.getType() + ": ";
            if (fault.getDetail() != null) {
                ans += fault.getDetail() + ": ";
            }
            ans += "\nStack:\n" + fault.getStackText();
            return ans;
        } else {
            String ans = t.getClass().getName() + ": ";
            if (t.getMessage() != null) {
                ans += t.getMessage() + ": ";
            }
            return ans + "\nStack:\n" + toStackString(t);
        }
    }

    /**
     * Recursion through summarize appends each cause in turn under a "Cause:" heading. The whole
     * cause chain ends up in the text.
     */
    public static String toStackString(Throwable t) {
        String ans = null;
        if (t instanceof RemoteFault) {
            final RemoteFault fault = (RemoteFault) t;
            ans = "remote exception: " + fault.getType() + ": ";
            if (fault.getDetail() != null) {
                ans += fault.getDetail() + ": ";
            }
            ans += "\nStack:\n" + fault.getStackText();
        } else {
            final StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            ans = sw.toString();
        }
        if (t.getCause() != null) {
            ans += "\nCause:\n";
            ans += summarize(t.getCause());
        }
        return ans;
    }
}
