/*
 * Builds a static list of comparison-operator strings once, when the class loads.
 */
package arc.expression;

import archive.ExpressionOperator;

import java.util.Vector;

public class Equality extends ExpressionOperator
{
	private static Vector OPERATORS;
	private static Vector buildOperators()
	{
		// Capacity 6 matches the six operators added.
		Vector v = new Vector(6);
		
		//
		// Two-character operators are listed before the single-character ones.
		//
		v.add(">="); 
		v.add("<=");
		v.add("!=");

		v.add("=");
		v.add(">");
		v.add("<");
		
		return v;
	}

	static {
		OPERATORS = buildOperators();
	}
}
