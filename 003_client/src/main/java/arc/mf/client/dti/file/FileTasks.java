/*
 * Registers the search and statistics task factories so reported tasks can be rebuilt.
 */
package arc.mf.client.dti.file;

import arc.mf.client.dti.task.TaskTypeRegistry;

public class FileTasks {

    public static void declare() {

        TaskTypeRegistry.add(new FileSearchTaskFactory());
        TaskTypeRegistry.add(new FileStatisticsTaskFactory());
    }

}
