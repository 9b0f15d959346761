package archive;

import java.util.Iterator;
import java.util.Stack;

/**
 * CallTrace records a stack of trace entries, representing a call trace.
 */

public class CallTrace
{
  private Stack entries = new Stack();

  private synchronized Stack copyEntries()
  {
    // An empty stack yields null rather than an empty copy, and appendEntries then appends
    // nothing.
    if (this.entries.isEmpty()) return null;

    /* Take a shallow copy while locked, so the entries can be formatted
       (entry.describeAge()) outside the lock. */

    Stack oppositeEntries = new Stack();
    Iterator i = this.entries.iterator();
    while (i.hasNext())
    { TraceEntry traceEntry = (TraceEntry) i.next();
      oppositeEntries.push(traceEntry);
    }
    return oppositeEntries;
  }

  public String toString()
  {  StringBuffer sb = new StringBuffer(512);
     appendEntries(sb);
     return sb.toString();
  }

  public void appendEntries(StringBuffer sb)
  {
    Stack oppositeEntries = copyEntries();
    if (oppositeEntries == null) return;

    boolean isFirst = true;

    // Walks the copy from the top of the stack down, so the most recent entry prints first and
    // each older one follows as its caller.
    for (int i = oppositeEntries.size() - 1; i >= 0; i--)
    {
      TraceEntry entry = (TraceEntry) oppositeEntries.get(i);

      if (isFirst)
      { sb.append("            ");
        isFirst = false;
      }

      else
        sb.append("\n  called by: ");

      sb.append(entry.toString());
    }
  }
}
