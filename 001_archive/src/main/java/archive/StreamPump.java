package archive;

import java.io.BufferedReader;

/**
 * StreamPump asynchronously reads lines from a given reader,
 * and 'pumps' them to a given LineWriter object.
 */

public class StreamPump implements Runnable 
{
  private LineWriter     sink;
  private BufferedReader reader;
  private boolean done;

   public StreamPump(BufferedReader reader, LineWriter sink)
   {  this.reader = reader;
      this.sink   = sink;
      this.done   = false;
   }

   /**
    * Waits until run has read the reader to its end, and interrupts are swallowed.
    */
   public synchronized void awaitDone()
   {  while (!done)
      { try
        { wait();
        } catch (Throwable t)
        {
        }
      }
   }

   public void run()
   {  PooledThread.currentThread().setName("OutputSink");
      try
      {
         // Copies lines until the reader hits end of stream.
         for (String line = reader.readLine(); line != null; line = reader.readLine())
           sink.writeLine(line);
         // Reached only on a normal end; a read failure marks done in the catch below.
         markDone();           
      } 
      catch (Throwable e)
      {  markDone();
      }
   }

   private synchronized void markDone()
   {  done = true;
      notify();
   }   
}
