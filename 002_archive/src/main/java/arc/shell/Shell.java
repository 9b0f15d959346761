/*
 * When recording is on and the scope stack is not empty, each Tcl variable set adds at most one
 * ShellVariable to the list on top of the stack. That entry holds the value the variable had
 * before the set. Entries are matched by variable name together with the element key, so only the
 * first set of a given variable in a scope leaves an entry. Unset notifications record nothing.
 */
package arc.shell;

import archive.ShellVariable;

import java.util.List;
import java.util.Stack;

import tcl.lang.TclObject;
import tcl.lang.VarListener;
import tcl.lang.TclException;

/**
 * Shell that, while recording, adds every Tcl variable that is set
 * to the variable list of the current scope.
 */
public class Shell extends ShellSyntax implements VarListener {

  private Stack scopeStack;


  /**
   * False by default, so no set is recorded until this flag is turned on.
   */
  private boolean recording = false;


  public void tclSetVar(String name, String key, TclObject oldValue, TclObject newValue) {
          if (!recording) return;
          if (scopeStack.isEmpty()) return;

          // Only the innermost scope, the list on top of the stack, receives entries.
          List variables = (List)scopeStack.peek();

          // look at if "name" exists in "variables"
          boolean exists = false;
          for (int i = 0; i < variables.size(); i++) {
              ShellVariable nvp = (ShellVariable)variables.get(i);
              // A null key matches only an entry whose scope is null. Otherwise the scope must
              // equal the key, so x and x(a) stay separate entries.
              if (nvp.key.equals(name)) {
                  // name exists - check for key
                  if (key == null) {
                      if (nvp.scope == null) {
                          exists = true;
                      }
                  }
                  else {
                      if (nvp.scope != null && nvp.scope.equals(key)) {
                          exists = true;
                      }
                  }

                  if (exists) break;
              }
          }

          if (!exists) {
              // insert
              ShellVariable newNameValuePair = new ShellVariable(null);
              newNameValuePair.key = name;
              newNameValuePair.scope = key;
              // The old value is null when the variable had no value yet. For example, setting x
              // to 5 records x with a null value, and a later set to 6 adds nothing because x
              // already exists.
              if (oldValue == null) {
                  newNameValuePair.value = null;
              }
              else {
                  newNameValuePair.value = oldValue.toString();
              }

              variables.add(newNameValuePair);
          }
  }

  public void tclUnsetVar(String name, String key) {
    
  }

    public static class ExExecute extends Exception {
    }

    public static class ExExit extends Throwable {
    }

    public static class ExScriptExecute extends Exception {
    }

    public static class ExSyntax extends Exception {
    }

    public static class ExTclPassthrough extends TclException {
    }
}
