package archive;

import arc.mf.applet.dti.db.XmlDB;

import java.io.IOException;

/**
 * Removes the record with the given id from a document of the local XML database.
 */
public class DBDeleteTask extends ProbeTask {

	private final String document;
	private final long id;

	public DBDeleteTask(String document, long id) {
		this.document = document;
		this.id = id;
	}

	@Override
	public String getDescription() {
		return "db-delete: " + document + " " + id;
	}

	@Override
	protected String doWork() throws XmlDB.ExNotFound, IOException {
		// Failures come out as the declared XmlDB.ExNotFound or IOException; no result text is
		// returned.
		XmlDB.deleteRecord(document, id);
		return null;
	}
}
