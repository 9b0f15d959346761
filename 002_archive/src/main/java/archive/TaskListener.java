/*
 * Callbacks fired by TaskMonitor: onStart from cancel, onUpdate after each poll that finds the
 * task, onStop from stop.
 */
package archive;

public interface TaskListener {
  
  public void onStart();
  
  public void onUpdate(TaskInfo info);
  
  public void onStop();

}
