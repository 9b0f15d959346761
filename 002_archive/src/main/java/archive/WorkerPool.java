/*
 * Keeps a stack of idle worker threads for reuse, with all access synchronized on the class.
 * acquire pops an idle worker and clears its properties, or else starts and registers a new one.
 * release pushes a worker back, and unregister drops it from the registered list.
 */
package archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class WorkerPool {
   public static synchronized WorkerThread acquire() {
      WorkerThread worker;
      if (pool.size() > 0) {
         worker = (WorkerThread) pool.pop();
         worker.clearProperties();
      }
      else {
         worker = new WorkerThread();
         worker.start();
         threads.add(worker);
         threadCount++;
      }
      worker.setName("Unnamed");	//preparing for a new cause
      return worker;
   }
   
   protected static synchronized void release(WorkerThread worker) {
      if (poolingDisabled) return;
      worker.setName("Pooled");
      pool.push(worker);
   }

   protected static synchronized void unregister(WorkerThread worker) {
      threads.remove(worker);
   }
   
   private static Stack pool = new Stack();	//pool of available threads
   private static List threads = new ArrayList();	//registered threads

   private static int threadCount = 0;
   private static boolean poolingDisabled = false;

}
