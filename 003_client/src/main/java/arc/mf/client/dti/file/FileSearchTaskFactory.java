/*
 * Lets the task registry rebuild FileSearchTask objects from XML, matching the "file.search" type
 * and calling the XML constructor.
 */
package arc.mf.client.dti.file;

import arc.mf.client.dti.task.DTITask;
import arc.mf.client.dti.task.TaskTypeFactory;
import arc.mf.client.xml.XmlElement;

public class FileSearchTaskFactory implements TaskTypeFactory {

	public String type() {
		return FileSearchTask.TYPE;
	}

	public DTITask create(long id, DTITask.State state, XmlElement te)
			throws Throwable {
		return new FileSearchTask(id, state, te);
	}
}
