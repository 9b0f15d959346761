/*
 * Static collection helper; isNullOrEmpty treats a null reference the same as a collection with no
 * elements.
 */
package archive;

import java.util.Collection;

public class CollectionUtil
{



  //////////////////////////////////////////////////////////////////////////////
  //
  //  STATIC OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public static boolean isNullOrEmpty (Collection collection)
  {

    if (collection == null)
      return true;
    else
      return collection.isEmpty();

  } // isNullOrEmpty()



} // CollectionUtil
