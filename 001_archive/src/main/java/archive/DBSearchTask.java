package archive;

import arc.mf.applet.dti.db.XmlDB;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.util.Collection;

/**
 * The ids of the records an XPath selects in a document of the local XML database (all of them
 * without one).
 */
public class DBSearchTask extends ProbeTask {

	private final String document;
	private final String xpath;
	private Collection ids;

	public DBSearchTask(String document, String xpath) {
		this.document = document;
		this.xpath = xpath;
	}

	public Collection getIds() {
		return ids;
	}

	@Override
	public String getDescription() {
		return "db-search: " + document + " " + xpath;
	}

	@Override
	protected String doWork() throws ExSyntaxError, XPath.ExInvalid, IOException {
		// A bad expression fails the task with ExSyntaxError or XPath.ExInvalid; ids stays null
		// until this succeeds.
		this.ids = XmlDB.listIds(document, xpath);
		return null;
	}
}
