package arc.function;

import archive.Function;
import archive.Named;

import java.util.List;

/**
 * Common functionality for named functions.
 *
 */
abstract public class NamedFunction implements Function {
	
	private Named nameSource	= null;
	private List arguments	= null;

	protected NamedFunction(Named nameSource, List arguments) {
		this.nameSource = nameSource;
		this.arguments = arguments;
	}
		
	public String getName() {
		return nameSource.getName();
	}
	
	

	/**
	 * The display version of the function call with
	 * any arguments.
	 */
	public String toString() {
		// A null argument list prints as "name()", and each argument is printed with its own
		// toString, joined by commas.
		if(arguments == null) return getName()+"()";

		String retval = getName()+"(";
		for(int i = 0; i< arguments.size();i ++) {
			if(i > 0) retval +=",";
			retval += ((Function)arguments.get(i)).toString();
		}
		retval += ")";
		return retval;
	}
}
