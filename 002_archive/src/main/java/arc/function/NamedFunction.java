/*
 * Renders a named function call as text, taking the name from a Describable and each argument's
 * own toString.
 */
package arc.function;

import archive.Argument;
import archive.Describable;

import java.util.List;

public abstract class NamedFunction implements Argument {
    
    
    public NamedFunction() {
    }

    protected NamedFunction(Describable name, List arguments) {
        this.name = name;
        this.arguments = arguments;
    }


    public String getName() {
        return name.describe();
    }


    /**
     * Null arguments give "name()"; two arguments give "name(a,b)" with no space after the comma.
     */
    public String toString() {

        if (arguments == null) {
            return getName()+"()";
        }

        String strBalance = getName()+"(";
        for (int i = 0; i < arguments.size(); i++) {
            if (i > 0) {
                strBalance = strBalance + ",";
            }
            strBalance = strBalance + ((Argument) arguments.get(i)).toString();
        }
        return strBalance + ")";
    }


    private Describable name;

    private List arguments;
}
