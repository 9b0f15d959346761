/*
 * Listens for Tcl variable assignments. While recording is on and the scope stack is not empty, it
 * appends each newly seen name-and-index pair to the list on top of the stack. A repeated
 * assignment to a pair already recorded is ignored, so the first value stays. Unsetting is
 * accepted and does nothing.
 */
package arc.shell;

import archive.ShellVariable;

import java.util.List;
import java.util.Stack;

import tcl.lang.TclObject;
import tcl.lang.VarListener;

/**
 * Shell that, while recording is enabled, remembers Tcl variable
 * assignments in the scope on top of the scope stack.
 */
public class Shell extends ShellSyntax implements VarListener {


    private Stack scopeStack;
    private boolean recording;


    public void tclSetVar(String varName, String varIndex,
                          TclObject value, TclObject flags) {

        if (!recording)
            return;

        if (scopeStack.isEmpty())
            return;

        // A match needs the same name and either both indexes null or both equal, so the element
        // a(1) and the scalar a are recorded separately.
        boolean exists = false;
        List list = (List) scopeStack.peek();
        for (int i = 0; i < list.size(); i++) {
            ShellVariable variable = (ShellVariable) list.get(i);
            if (!variable.name.equals(varName)) continue;
            if (varIndex == null) {
                if (variable.index == null) {
                    exists = true;
                    break;
                }
            } else if (variable.index != null &&
                    variable.index.equals(varIndex)) {
                exists = true;
                break;
            }
        }

        if (exists == false) {
            ShellVariable variable = new ShellVariable();
            variable.name = varName;
            variable.index = varIndex;
            // The value is stored in its string form, or as null when no TclObject is given.
            if (value == null)
                variable.value = null;
            else
                variable.value = value.toString();
            list.add(variable);
        }
    }

    public void tclUnsetVar(String varName, String varIndex) {
    }

}
