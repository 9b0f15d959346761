/*
 * Builds a one-line description of a thread from its id, name and priority, and adds its group
 * name when the thread still has a group.
 */
package archive;

public class ThreadInfo {

   public static String describe(Thread thread) {
      if (thread == null) 
         return "Unknwon - thread (null thread supplied)";
      ThreadGroup group = thread.getThreadGroup();
      
      String desc = 
         "Thread[id=" + thread.getId() + ", " +
         "name=\"" + thread.getName() + "\", " +
         "priority=" + thread.getPriority();
         
      if (group != null) {
         desc += ", group=\"" + thread.getThreadGroup().getName();
      }  
      desc += "\"]";

      return desc;      
   }
}
