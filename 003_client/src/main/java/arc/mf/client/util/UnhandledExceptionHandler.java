/*
 * Receives an exception with a context string, which may be null.
 */
package arc.mf.client.util;

public interface UnhandledExceptionHandler {

    public void report(String context, Throwable t);
}
