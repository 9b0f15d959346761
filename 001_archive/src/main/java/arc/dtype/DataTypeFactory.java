/*
 * Keeps a static registry of ValueType instances in a TreeMap keyed by type name. The field
 * `initialized` calls registerTypes when the class loads, which fills the registry with the
 * built-in types. findType maps an object to a registered type by its runtime class.
 * toDisplayString formats the object with that type, or falls back to toString.
 */
package arc.dtype;

import archive.BooleanType;
import archive.ConstantType;
import archive.ValueType;
import archive.DateFormatter;
import archive.DoubleType;
import archive.EnumerationType;
import archive.FloatType;
import archive.HierarchicalIdType;
import archive.IntegerType;
import archive.LongType;
import archive.UriType;
import archive.BinaryType;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Factory class that manages data type definitions.
 */

public class DataTypeFactory 
{
	public static synchronized void register(ValueType dt)
	{
		// A second type with the same name replaces the earlier entry.
		types.put(
			dt.getTypeName(),
			dt
		);
	}

	/**
	 * Format a value as string suitable for user display. This may not be
	 * parseable!
	 */
	public static String toDisplayString(Object value)
	{
		if (value==null) {
			return null;
		}
		
		ValueType t;
		t = findType(value);
		if (t==null) {
		    return value.toString();
		}

		try {
		    // Any failure in format2 is caught and returned as a marker string, so display never
		    // throws.
		    return t.format2(value);
		} catch (Throwable t2) {
		    return "<convert-to-string-error: " + value.toString() + ">";
		}

	}

	public static ValueType findType(Object value) {
		ValueType dt;
		if (value==null) {
			return null;
		}
		
		Class valourClass = value.getClass();

		Iterator i;
		
		// Try for exact match.
		for (i = types.values().iterator(); i.hasNext();) {
			dt = (ValueType)i.next();
			if (dt.getValueClass() != null && dt.getValueClass().equals(valourClass)) {
				return dt;
			}
		}
		
		// Try for inheritance match.
		for (i = types.values().iterator(); i.hasNext();) {
			dt = (ValueType)i.next();
			if (dt.getValueClass() != null && dt.getValueClass().isAssignableFrom(valourClass)) {
				return dt;
			}
		}
		
		return null;
	}

	private static boolean registerTypes() {
		register(new BooleanType() );
		register(new DateFormatter() );
		register(new EnumerationType() );
		register(new FloatType() );
		register(new DoubleType() );
		register(new IntegerType() );
		register(new LongType() );
		register(new UriType()  );
		register(new XmlDocType() );
		register(new EmailAddressType() );
		register(new ConstantType(null) );
        register(new HierarchicalIdType() );
        register(new BinaryType() );
		
		return true;
	}

		
	/**
	 * Must stay declared before `initialized`, because static fields initialize in text order and
	 * register would otherwise put into a null map.
	 */
	private static Map types = new TreeMap();
	private static Integer zeroInteger = new Integer(0);
	private static Long zeroLong = new Long(0);
	private static String emptyString = new String();
		
	/**
	 * The value true carries no meaning; the initializer exists so registerTypes runs once at
	 * class load.
	 */
	private static boolean initialized = registerTypes();

}
