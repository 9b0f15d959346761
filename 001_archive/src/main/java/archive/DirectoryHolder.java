package archive;

import java.io.File;

/** Provide static access to the directory that the application is running. */
public class DirectoryHolder {

	/** Set the base directory. */
	public static void setBaseDir(File baseDir_) {
		baseDir = baseDir_;
		// Also creates any missing parent directories. baseDir_ must not be null.
		baseDir.mkdirs();
	}

	/** Get the base directory. */
	public static File getBaseDir(){
		return baseDir;
	}
	
	/**
	 * Returns true iff the given file is physically contained within the
	 * base directory.
	 */
	public static boolean isUnderBaseDir(File file) {
		// The search starts at the parent, so a file directly inside baseDir counts, but baseDir
		// itself does not. Paths are compared with File.equals, which matches path strings without
		// resolving "..", links, or relative against absolute forms.
		if (isAncestor(baseDir, file.getParentFile())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true iff 'ancestor' lies on the path between the root of the file
	 * system and 'current', inclusive of the endpoints.
	 * 
	 * If 'current' is null, then 'ancestor' cannot be an ancestor, so null is
	 * never an ancestor and hence the recursive termination test works nicely.
	 */
	private static boolean isAncestor(File ancestor, File current) {
		if (current == null) {
			/* null is never an ancestor. */
			return false;
		} else if (ancestor.equals(current)) {
			/* Is an ancestor. */
			return true;
		} else {
			/* Recurse higher in the directory hierarchy. */
			return isAncestor(ancestor, current.getParentFile());
		}
	}

	/** The basedir of the application. */
	private static File baseDir;
}
