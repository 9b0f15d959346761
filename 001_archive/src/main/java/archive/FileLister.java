package archive;

/**
 * Lists the files in a folder (see FileAndDirectoryLister).
 */
public class FileLister extends FileAndDirectoryLister {

	public FileLister(String path) {
		// The base listing, keeping only entries FileKind.FILE accepts.
		super(path, FileKind.FILE);
	}
}
