/*
 * Stand-in for the Jacl interpreter's tcl.lang.VarListener (Jacl is not served by any package
 * registry): told when a Tcl variable, or an element of an array variable (key), is set or unset.
 */
package tcl.lang;

public interface VarListener {
    void tclSetVar(String name, String key, TclObject oldValue, TclObject newValue);

    void tclUnsetVar(String name, String key);
}
