package archive;

import java.io.File;

/**
 * Which files a file search takes.
 */
public interface FileSelector {

	/**
	 * True to take the file; FileKind decides by whether it is a directory.
	 */
	public boolean accept(File f);
}
