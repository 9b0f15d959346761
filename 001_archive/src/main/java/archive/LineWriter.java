package archive;

import java.io.PrintStream;

/**
 * LineWriter is a utility object designed for writing (in a thread-safe way) out to
 * some output sink. The actual nature of the output sink may be a terminal file, 
 * a descriptor, or pipe, like System.out or System.err.
 */

public class LineWriter 
{  private PrintStream out;

   public LineWriter(PrintStream out)
   {  this.out = out;
   }

   /**
    * Synchronized so lines from several threads are not interleaved, and each line is flushed at
    * once.
    */
   public synchronized void writeLine(String line)
   { out.println(line);
      out.flush();
   }
}
