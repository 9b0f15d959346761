/*
 * Formats a stack of CallStackEntry records with the most recent first and each older entry on its
 * own "called by" line.
 */
package archive;

import java.util.Iterator;
import java.util.Stack;

public class CallStack
{



  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private Stack entries = new Stack();



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  private synchronized Stack snapshot()
  {

    // Copies the entries under the lock so that appendTo can format them without holding it; null
    // signals an empty stack.
    if (entries.isEmpty())
      return null;

    Stack stack = new Stack();

    Iterator iter = entries.iterator();

    while (iter.hasNext())
      stack.push (iter.next());

    return stack;

  } // snapshot()



  public String toString()
  {

    StringBuffer sb = new StringBuffer (0x200);

    appendTo (sb);

    return sb.toString();

  } // toString()



  public void appendTo (StringBuffer sb)
  {

    Stack entries = snapshot();

    if (entries == null)
      return;

    boolean top = true;

    // Walks from the top of the stack, the last pushed entry, down to the first. The top line gets
    // a 12-space indent, and each later line starts with a newline and "called by:".
    for (int ii = (entries.size() - 1); ii >= 0; --ii) {

      CallStackEntry se = (CallStackEntry) entries.get (ii);

      if (top) {

        sb.append ("            ");

        top = false;

      }
      else
        sb.append ("\n  called by: ");

      sb.append (se.toString());

    } // foreach_entry

  } // appendTo()



} // CallStack
