/*
 * Runnable that serves one worker. submit hands it a single task and wakes it, and run loops
 * taking tasks, running each one and then passing its pool to WorkerPool.release. When
 * WorkerThread.sharedSink is set, its submit is called before each task and its execute afterwards
 * with that result. The loop ends when takeTask returns null, and the pool is then unregistered.
 */
package archive;

class WorkerThread2
  implements Runnable
{
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////
  
  private Runnable task;
  private WorkerThread pool;
  private boolean stopped;
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTOR
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public WorkerThread2 (WorkerThread pool) {
    this.task = null;
    this.pool = pool;
    this.stopped = false;
  } // WorkerThread2()
  
  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public synchronized void submit (Runnable task) {
    this.task = task;
    // notify wakes the thread blocked in takeTask; a second submit before that thread takes the
    // first task replaces the first task.
    notify();
  } // submit()
  
  
  
  public void run() {
    
    boolean active = true;
    
    while (active) {
      
      Runnable task = takeTask();
      
      if (task != null) {
        
        Object res = null;
        
        if (WorkerThread.sharedSink != null)
          res = WorkerThread.sharedSink.submit (task);
      
        runTask (task);
          
        if (WorkerThread.sharedSink != null)
          WorkerThread.sharedSink.execute (task, res);
          
        WorkerPool.release (pool);
      }
      else
        active = false;
    }
    
    WorkerPool.unregister (pool);
    
  } // run()
  
  
  
  private synchronized Runnable takeTask()
  {
    while (task == null) {
      try {
        this.wait();
      } catch (Throwable e) {}
    
      // stopped is checked only after a wait, so a task already present is returned even when
      // stopped is set; interruptions are swallowed and the wait resumes.
      if (stopped)
        return null;
    }
    
    Runnable a = task;
    
    task = null;
    
    return a;
    
  } // takeTask()
  
  
  
  private void runTask (Runnable task)
  {
    
    pool.setStopped (true);
    
    task.run();
    
    pool.setStopped (false);
    
  } // runTask()
  
  
  
} // WorkerThread2
