package archive;

import arc.mf.applet.dti.db.XmlDB;

import java.io.IOException;

/**
 * Replaces the content of the record with the given id in a document of the local XML database.
 */
public class DBUpdateTask extends ProbeTask {

	private final String document;
	private final long id;
	private final XmlElement record;

	public DBUpdateTask(String document, long id, XmlElement record) {
		this.document = document;
		this.id = id;
		this.record = record;
	}

	@Override
	public String getDescription() {
		return "db-update: " + document + " " + id;
	}

	@Override
	protected String doWork() throws XmlDB.ExNotFound, IOException {
		// Nothing is returned, so success is known only by the absence of an exception.
		XmlDB.updateRecord(document, id, record);
		return null;
	}
}
