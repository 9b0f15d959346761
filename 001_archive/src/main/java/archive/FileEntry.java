package archive;

/**
 * An entry (file) of an archive: the id that numbers its frames, its MIME type, its name and its
 * time stamp.
 */
public class FileEntry {
	private long id;
	private MimeType mimeType;
	private String name;
	private long timestamp;

	public FileEntry(long id, MimeType mimeType, String name, long timestamp) {
		this.id = id;
		this.mimeType = mimeType;
		this.name = name;
		this.timestamp = timestamp;
	}

	public long getId() {
		return id;
	}

	/**
	 * May be null; the index then stores no type prefix for the entry.
	 */
	public MimeType getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
