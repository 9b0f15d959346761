/*
 * Builds the DTITask subclass for the type string it reports from type().
 */
package arc.mf.client.dti.task;

import arc.mf.client.xml.XmlElement;

public interface TaskTypeFactory {

	String type();

	DTITask create(long id, DTITask.State status, XmlElement te) throws Throwable;
}
