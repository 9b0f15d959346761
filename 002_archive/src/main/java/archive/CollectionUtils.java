/*
 * Selects or transforms the elements of a collection into new lists. filter keeps the elements the
 * matcher accepts. map delegates to mapToList, which sizes a new list and lets mapInto append each
 * non-null transformer result. Transformer exceptions propagate out of all three mapping methods.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

// operations over collections
public class CollectionUtils {

   public static List filter(Collection inputs, ObjectMatcher filter) {
      if (inputs == null) return null;
      // The starting capacity of half the input size is only a guess, and the list grows as
      // needed.
      List results = new ArrayList(inputs.size() / 2);
      for (Iterator i = inputs.iterator(); i.hasNext(); ) {
         Object input = i.next();
         if (filter.matchesSafely(input)) results.add(input);
      }
      return results;
   }



// maps a transformation over the specified collection

   public static List map(Collection objects, Transformer2 transformer) throws ExSyntaxError, XPath.ExInvalid {
      return mapToList(objects, transformer);
   }
   
   public static List mapToList(Collection objects, Transformer2 transformer) throws ExSyntaxError, XPath.ExInvalid {
      if (objects == null) return null;
      List platter = new ArrayList(objects.size());
      mapInto(objects, transformer, platter);
      return platter;
   }
   
   public static void mapInto(Collection objects, Transformer2 transformer, Collection platter) throws ExSyntaxError, XPath.ExInvalid {
      for (Iterator i = objects.iterator(); i.hasNext(); ) {
         Object object = transformer.apply(i.next());
         // Null results are dropped, so the output can be shorter than the input: three inputs
         // with one null result give two entries.
         if (object == null) continue;
         platter.add(object);
      }
   }
   
   
   
}
