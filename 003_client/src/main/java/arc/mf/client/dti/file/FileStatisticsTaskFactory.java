/*
 * Lets the task registry rebuild FileStatisticsTask objects from XML, matching the
 * "file.statistics" type and calling the XML constructor.
 */
package arc.mf.client.dti.file;

import arc.mf.client.dti.task.DTITask;
import arc.mf.client.dti.task.TaskTypeFactory;
import arc.mf.client.xml.XmlElement;

public class FileStatisticsTaskFactory implements TaskTypeFactory {

	public String type() {
		return FileStatisticsTask.TYPE;
	}

	public DTITask create(long id, DTITask.State state, XmlElement te)
			throws Throwable {
		return new FileStatisticsTask(id, state, te);
	}
}
