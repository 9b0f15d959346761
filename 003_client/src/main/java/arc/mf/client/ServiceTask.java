/*
 * Service-task form of Task, built from a task XML element.
 */
package arc.mf.client;

import arc.mf.client.task.Task;
import arc.mf.client.xml.XmlElement;

public class ServiceTask extends Task {

	public ServiceTask(XmlElement te) throws Throwable {
		super(te);
	}
}
