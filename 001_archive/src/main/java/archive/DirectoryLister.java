package archive;

/**
 * Lists the folders in a folder (see FileAndDirectoryLister).
 */
public class DirectoryLister extends FileAndDirectoryLister {

	public DirectoryLister(String path) {
		// The base listing, keeping only entries FileKind.DIRECTORY accepts.
		super(path, FileKind.DIRECTORY);
	}
}
