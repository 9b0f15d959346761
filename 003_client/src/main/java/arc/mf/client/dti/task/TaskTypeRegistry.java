/*
 * Maps each task type string to its factory, which DTITask.createTask uses to turn a task
 * description into a task object.
 */
package arc.mf.client.dti.task;

import arc.mf.client.xml.XmlElement;

import java.util.HashMap;
import java.util.Map;

public class TaskTypeRegistry {

	private static Map<String, TaskTypeFactory> _types = new HashMap<String, TaskTypeFactory>();

	public static void add(TaskTypeFactory f) {
		// Adding a second factory with the same type replaces the first.
		_types.put(f.type(), f);
	}

	public static DTITask create(String type, long id, DTITask.State status, XmlElement te) throws Throwable {
		TaskTypeFactory f = _types.get(type);
		if (f == null) {
			throw new Exception("Task type unknown: " + type);
		}
		return f.create(id, status, te);
	}
}
