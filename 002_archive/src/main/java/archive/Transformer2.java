/*
 * Declares a function from object to object that may throw XPath errors.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

public interface Transformer2 {
   public Object apply(Object object)
      throws ExSyntaxError, XPath.ExInvalid
      ;
}
