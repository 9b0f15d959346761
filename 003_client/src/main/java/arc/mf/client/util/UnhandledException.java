/*
 * Routes uncaught exceptions to one installed UnhandledExceptionHandler or, when none is set, to a
 * console dump.
 */
package arc.mf.client.util;

import com.google.gwt.core.client.GWT;

public class UnhandledException {

    private static UnhandledExceptionHandler _handler = null;

    /**
     * Also registers a GWT uncaught handler that reports with null context; passing null still
     * installs it, so reports fall back to the console.
     */
    public static void setUnhandledExceptionHandler(UnhandledExceptionHandler handler) {

        _handler = handler;
        GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {

            @Override
            public void onUncaughtException(Throwable e) {
                report(null, e);
            }

        });
    }

    public static void report(String context, Throwable t) {

        if (_handler == null) {
            System.out.println("Unhandled exception:");
            System.out.println();
            if (context != null) {
                System.out.println("Context: ");
                System.out.println(context);
            }
            t.printStackTrace();
        } else {
            _handler.report(context, t);
        }

    }
}
