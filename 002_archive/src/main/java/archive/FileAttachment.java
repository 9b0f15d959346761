/*
 * Wraps a file as an upload content item whose name is the content type its URL connection
 * reports. rewind reopens a fresh file stream under that name for retries.
 */
package archive;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class FileAttachment extends ContentItem {
	private File file;
	
	public FileAttachment (File file) throws IOException {
		super (null, new FileReadStream(file), file.getAbsolutePath());
		URLConnection conn = file.toURI().toURL().openConnection();
		this.setName (conn.getContentType());
		conn.getInputStream().close();
		this.file = file;
	}

	/** Rewind for retry. */
	@Override
	public void rewind() throws IOException {
		super.reset (this.getName(), new FileReadStream(this.file), this.file.getAbsolutePath());
	}

}
