package archive;

import arc.mf.applet.dti.db.XmlDB;

import java.io.IOException;

/**
 * Adds a record to a document of the local XML database; its id.
 */
public class DBCreateTask extends ProbeTask {

	private final String document;
	private final XmlElement record;
	private long id;

	public DBCreateTask(String document, XmlElement record) {
		this.document = document;
		this.record = record;
	}

	public long getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return "db-create: " + document;
	}

	@Override
	protected String doWork() throws IOException {
		// doWork returns no text, so the new id is read through getId; it is 0 until this runs.
		this.id = XmlDB.addRecord(document, record);
		return null;
	}
}
