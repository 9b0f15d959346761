package archive;

import arc.dtype.HierarchicalId;
import arc.utils.DateTime;

import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

/** 
 * Contains routines to cast and convert objects from one type to another.
 */
public class ObjectConverter
{
	
	/**
	 * Attempt to cast the value to the type of the second argument. If the cast fails,
	 * a ClassCastException will be thrown
	 */
	public static Object cast(Object value, Object type)
	{
		// Relies on convert returning null for a failed conversion. A number with an unrecognised
		// Number type falls back to the input, so that case never throws here.
		Object castValue = convert(value, type);
		if (castValue == null)
		{
			throw new ClassCastException("Cannot cast " + value.getClass() + " to " + type.getClass());
		}
		return castValue;
	}
	
	/**
	 * Attempt to convert the input to the type of the second argument, 
	 * returning null if this is not possible.
	 */
	public static Object convert(Object value, Object type)
	{
		// If we are already the required type - return
		if (value.getClass().isInstance(type)) return value;
		
		// Generic cast to string
		if (type instanceof String || type instanceof Pattern)
		{
			// A Pattern type gets a plain string, not a compiled pattern.
			return value.toString();
		}

		// Casting a string to a collection will tokenize it
		if (type instanceof Collection && value instanceof String)
		{
			return Tokenizer.tokenize(value.toString());
		}
		
		// Check for a number types
		if (type instanceof Number)
		{
			// If we are a number then assign to the same "type" if possible
			if (value instanceof Number)
			{
				Number inputNumber = (Number)value;
				Number typeNumber  = (Number)type;
				Number result = convertNumber(inputNumber, typeNumber);
				// convertNumber returns null only for Number types other than the six boxed
				// primitives; the input is then returned unchanged. Narrowing truncates: 300
				// converted to Byte gives 44.
				return result == null ? inputNumber : result;
			}
			else if (value instanceof String)
			{
				// Try to do the casting
				String s = (String)value;
				try
				{
					// Parse failures, such as "12x", or "300" for Byte, give null instead of
					// throwing.
					if      (type instanceof Byte)    return new Byte((byte)Byte.parseByte(s));
					else if (type instanceof Short)   return new Short((short)Short.parseShort(s));
					else if (type instanceof Integer) return new Integer(Integer.parseInt(s));
					else if (type instanceof Long)    return new Long(Long.parseLong(s));
					else if (type instanceof Float)   return new Float(Float.parseFloat(s));
					else if (type instanceof Double)  return new Double(Double.parseDouble(s));				
				}
				catch (Throwable e)
				{
					return null;
				}
			}
			else if (type instanceof Long && value instanceof Date)
			{
				Date d = (Date)value;
				return new Long(d.getTime());
			}
		}

		// Each bound is converted using that bound's own type, and a null bound stays null as an
		// open end. If either bound fails to convert, the original value is returned rather than
		// null.
		if (type instanceof Range)
		{
			Range range = (Range)type;
			Object start = null;
			Object end = null;
			if (range.low() != null) 
			{
				start = convert(value, range.low());
				if (start == null) return value;
				if (!(start instanceof Comparable)) return value;
				
			}
			if (range.high() != null) 
			{
				end = convert(value, range.high());
				if (end == null) return value;
				if (!(end instanceof Comparable)) return value;
			}
			// Both ends are inclusive, so "5" against a range of Integers becomes the single-point
			// range [5,5].
			return new Range(null, (Comparable)start, true, (Comparable)end, true);
		}
		if (type instanceof Date)
		{
			if (value instanceof DateTime)
			{
				return ((DateTime)value).toDate();
			}
			try
			{
				// Any value that is not a DateTime is parsed from its string form; a parse failure
				// gives null.
				return DateType.parseDateDefaultZone(value.toString());
			} 
			catch (Throwable e)
			{
				return null;
			}
		}
		if (type instanceof DateTime && value instanceof Date)
		{
			Date d = (Date)value;
			return new DateTime(d, true, true);
		}

		if (type instanceof HierarchicalId)
		{
			if (value instanceof Number)
			{
				Number number = (Number)value;
				// A number becomes a single-level id holding its long value, so 7 gives an id with
				// one element.
				return new HierarchicalId(new long[]{number.longValue()});
			}
			else if (value instanceof String)
			{
				String str = (String)value;
				try
				{
					return HierarchicalId.parse(str);
				} 
				catch (Throwable e)
				{
					return null;
				}
			}
		}
		if (type instanceof Boolean)
		{
			try
			{
				String str = value.toString();
				return new Boolean(BooleanType.parseBoolean(str));
			} 
			catch (Throwable e)
			{
				return null;
			}
		}
				
		// Null means no rule matched; cast turns this into a ClassCastException.
		return null;
	}
	
	private static Number convertNumber(Number number, Number typeNumber)
	{
		if (typeNumber instanceof Byte)    return new Byte(number.byteValue());
		if (typeNumber instanceof Short)   return new Short(number.shortValue());
		if (typeNumber instanceof Integer) return new Integer(number.intValue());
		if (typeNumber instanceof Long)    return new Long(number.longValue());
		if (typeNumber instanceof Float)   return new Float(number.floatValue());
		if (typeNumber instanceof Double)  return new Double(number.doubleValue());
		return null;
	}

}
