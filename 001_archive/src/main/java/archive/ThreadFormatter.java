/*
 * Builds a one-line description of a thread with its id, quoted name and priority, plus the group
 * name while it still has a thread group. A null thread gives a fixed message.
 */
package archive;

public class ThreadFormatter {

    public static String describe(Thread thread) {
        if (thread == null) {
            return "Unknwon - thread (null thread supplied)";
        }
        ThreadGroup group = thread.getThreadGroup();
        String text = "Thread[id=" + thread.getId() + ", " + "name=\"" + thread.getName() + "\", " + "priority=" + thread.getPriority();
        if (group != null) {
            text = text + ", group=\"" + thread.getThreadGroup().getName();
        }
        return text + "\"]";
    }

}
