/*
 * Stand-in for the Jacl interpreter's tcl.lang.TclException (Jacl is not served by any package
 * registry): an error raised through Tcl's error handling.
 */
package tcl.lang;

public class TclException extends Exception {
}
