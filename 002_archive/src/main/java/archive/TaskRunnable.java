/*
 * Adapts a task to Runnable: running it calls the task's execute method.
 */
package archive;

import arc.mf.dti.agent.task.Task;

public class TaskRunnable implements Runnable {

    final Task task;

    public TaskRunnable(final Task task) {
        this.task = task;
    }

    public void run() {
        task.execute();
    }

}
