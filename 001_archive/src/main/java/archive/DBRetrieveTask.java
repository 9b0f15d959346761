package archive;

import arc.mf.applet.dti.db.XmlDB;

import java.io.IOException;

/**
 * The record with the given id in a document of the local XML database.
 */
public class DBRetrieveTask extends ProbeTask {

	private final String document;
	private final long id;
	private XmlElement record;

	public DBRetrieveTask(String document, long id) {
		this.document = document;
		this.id = id;
	}

	/**
	 * The record read by doWork; null until it has run.
	 */
	public XmlElement getDocument() {
		return record;
	}

	@Override
	public String getDescription() {
		return "db-retrieve: " + document + " " + id;
	}

	@Override
	protected String doWork() throws XmlDB.ExNotFound, IOException {
		this.record = XmlDB.getRecord(document, id);
		return null;
	}
}
