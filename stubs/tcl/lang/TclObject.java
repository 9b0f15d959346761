/*
 * Stand-in for the Jacl interpreter's tcl.lang.TclObject (Jacl is not served by any package
 * registry). Only what this project's code calls: a Tcl value and its string form.
 */
package tcl.lang;

public class TclObject {
    private final String value;

    public TclObject(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
