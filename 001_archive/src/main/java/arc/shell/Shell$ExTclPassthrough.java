package arc.shell;

import tcl.lang.TclException;

/**
 * A TclException, so it passes through Tcl error handling.
 */
public class Shell$ExTclPassthrough extends TclException {
}
