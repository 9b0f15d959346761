/*
 * Converts a value to the type of a sample object: any Integer passed as type asks for an Integer.
 * convert tries its cases in a fixed order and returns null when no case applies or parsing fails.
 * cast wraps convert and throws ClassCastException instead of returning null. Numbers go through
 * convertNumber, strings are parsed, and a Range type converts the value against each bound.
 */
package archive;

import arc.dtype.HierarchicalId;
import arc.utils.DateTime;

import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

// converts the supplied value to the target object type
public class TypeConverter {
   
   public static Object cast(Object value, Object type) {
      // value must not be null, because both convert and the error message call value.getClass().
      Object converted = convert(value, type);
      if (converted == null) {
         throw new ClassCastException("Cannot cast " + value.getClass() + " to " + type.getClass());
      }
      return converted;
   }
   
   public static Object convert(Object value, Object type) { 
      // This tests whether the sample is an instance of the value's class, so a sample that is a
      // subclass of the value's class also returns the value unchanged.
      if (value.getClass().isInstance(type)) { // value is the target type, return as-is
         return value;
      }
      
      else if (type instanceof String || type instanceof Pattern) {
         return value.toString();
      }
      
      else if ((type instanceof Collection) && (value instanceof String)) {
         // Only string values become collections, split by WordBreaker; other values fall through
         // to the final null.
         return WordBreaker.collectWords(value.toString());
      }
      
      else if (type instanceof Number) {
         if (value instanceof Number) {
            Number number = (Number) value;
            Number converted = convertNumber(number, (Number) type);
            // A sample type that convertNumber does not list, such as BigDecimal, gets the number
            // back unchanged.
            if (converted == null) return number; // return as is
            return converted; // otherwise return converted value
         }
         else if (value instanceof String) {          
            String s = (String) value;
            // "12" with an Integer sample gives 12, while "1.5" makes parseInt throw and the
            // result is null. A Number sample of an unlisted subclass falls out of the try and
            // ends in the final null.
            try {
               if (type instanceof Byte) return new Byte(Byte.parseByte(s));
               if (type instanceof Short) return new Short(Short.parseShort(s));
               if (type instanceof Integer) return new Integer(Integer.parseInt(s));
               if (type instanceof Long) return new Long(Long.parseLong(s));
               if (type instanceof Float) return new Float(Float.parseFloat(s));
               if (type instanceof Double) return new Double(Double.parseDouble(s));
            }
            catch (Throwable t) { // some kind of format exception
               return null;
            }
         }
         else if (type instanceof Long && value instanceof Date) {
            Date date = (Date) value;
            return new Long(date.getTime());
         }
      }
   
      else if (type instanceof Range) {
         Range type2 = (Range) type;

         Object low = null;
         Object high = null;

         if (type2.getLow() != null) {
            low = convert(value, type2.getLow());
            // If a bound cannot take the value, or its result is not Comparable, the unconverted
            // value is returned instead of a Range.
            if (low == null) return value;
            if (!(low instanceof Comparable)) return value;
         }
         if (type2.getHigh() != null) {
            high = convert(value, type2.getHigh());
            if (high == null) return value;
            if (!(high instanceof Comparable)) return value;
         }
         // Both ends hold the converted value and are inclusive, so 5 against an Integer range
         // gives a range from 5 to 5. A missing bound stays null.
         return new Range(
            null, 
            (Comparable) low, 
            true, 
            (Comparable) high, 
            true
         );
      }
      
      else if (type instanceof Date) {
         if (value instanceof DateTime) {
            return ((DateTime) value).getDate();
         }
         else {
            // Non-DateTime values are parsed from their string form, and any failure gives null.
            try { return DateFormatter.parseDate(value.toString()); }
            catch (Throwable t) { return null; }
         }
      }
      
      else if (type instanceof DateTime && value instanceof Date) {
         Date date = (Date) value;
         return new DateTime(date, true, true);
      }
      
      else if (type instanceof HierarchicalId) {
         if (value instanceof Number) {
            Number id = (Number) value;            
            return new HierarchicalId(new long[] { id.longValue() });
         }
         else if (value instanceof String) {
            String s = (String) value;
            try {
               return HierarchicalId.parse(s);
            } 
            catch (Throwable t) {
               return null;
            }
         }
      }
      
      else if (type instanceof Boolean) {
         try { 
            String s = value.toString();
            return new Boolean(BooleanType.parseBoolean(s)); 
         }
         catch (Throwable t) { return null; }
      }
      
      return null; // could not convert, return null to indicate failure
   }
   
   /**
    * Converts through Number's xxxValue methods, so narrowing wraps or truncates: 300 as a Byte
    * gives 44, and 2.9 as an Integer gives 2.
    */
   private static Number convertNumber(Number value, Number target) {
      if (target instanceof Byte) return new Byte(value.byteValue());
      if (target instanceof Short) return new Short(value.shortValue());
      if (target instanceof Integer) return new Integer(value.intValue());
      if (target instanceof Long) return new Long(value.longValue());
      if (target instanceof Float) return new Float(value.floatValue());
      if (target instanceof Double) return new Double(value.doubleValue());
      return null;
   }

}
