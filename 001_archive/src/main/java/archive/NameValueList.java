/*
 * Ordered list of NamedEntry items that is looked up by name or by value. Every lookup scans the
 * items from the front, so the first entry with a given name or accepting a given value wins.
 */
package archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NameValueList {
  private List items = new ArrayList();

  public boolean itemsEqual(NameValueList anotherList) {

    return Lists.equalLists(this.items, anotherList.items);

  }

  public boolean containsName( String name ) {

    Iterator iter = items.iterator();

    while ( iter.hasNext() ) {
      NamedEntry ne = (NamedEntry) iter.next();

      if ( ne.getName().equals( name ) )
        return true;
    }

    return false;
  }

  /**
   * Returns the first entry with this name bound to it as a Range. It returns the name itself when
   * that entry has no constraint, and null when no entry has the name.
   */
  public Object getValue( String name ) {
    Iterator iter = items.iterator();

    while ( iter.hasNext() ) {
      NamedEntry ne = (NamedEntry) iter.next();

      if ( ne.getName().equals( name ) ) {
        Range r = ne.bind( name );
        if ( r == null )
          return name;
        else
          return r;
      }
    }

    return null;
  }

  public List getNames() {
    ArrayList names = new ArrayList( items.size() );
    Iterator iter = items.iterator();
    while ( iter.hasNext() ) {
      names.add( ( (NamedEntry) iter.next() ).getName() );
    }
    return names;
  }

  public String nameOf( Range value ) {

    Iterator iter = items.iterator();

    while ( iter.hasNext() ) {
      NamedEntry ne = (NamedEntry) iter.next();

      if ( ne.accepts( value ) )
        return ne.getName();
    }

    return null;
  }

  /**
   * Two null lists count as equal and a single null list as unequal. Otherwise the item lists are
   * compared by Lists.equalLists.
   */
  public static boolean areEqual( NameValueList arc1, NameValueList arc2 ) {
    if ( arc1 == null ) {
      if ( arc2 == null )
        return true;
      else
        return false;
    }

    if ( arc2 == null )
      return false;

    return arc1.itemsEqual( arc2 );

  }

}
