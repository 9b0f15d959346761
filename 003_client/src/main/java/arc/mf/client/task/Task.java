package arc.mf.client.task;

import arc.mf.client.xml.XmlElement;

/**
 * A task on the server, built from the XML element that describes it.
 */
public abstract class Task {

	private XmlElement _te;

	protected Task(XmlElement te) throws Throwable {
		// The element is only kept; nothing is read from it here.
		_te = te;
	}

}
