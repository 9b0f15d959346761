/*
 * Adapts functions that throw the XPath checked exceptions to Transformer2. Subclasses implement
 * applyChecked, and apply rethrows any Throwable, checked or not, in the form returned by
 * Exceptions.wrap.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

public abstract class CheckedFunction
  implements Transformer2
{



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public final Object apply (Object object)
  {

    try  {

      return applyChecked (object);

    }
    catch (Throwable t) {

      throw Exceptions.wrap (t);

    }

  } // apply()



  protected abstract Object applyChecked (Object object)
         throws ExSyntaxError,
                XPath.ExInvalid;


} // CheckedFunction
