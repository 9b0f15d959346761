package archive;

import java.io.File;

/**
 * The kind of entry a file search or listing asks for: "file", "directory", or any when none is
 * given.
 */
public enum FileKind implements FileSelector {

	ANY, FILE, DIRECTORY;

	public static FileKind parse(String kind) {
		// Case is ignored; an unknown kind makes valueOf throw IllegalArgumentException.
		return (kind == null) ? ANY : valueOf(kind.toUpperCase());
	}

	@Override
	public boolean accept(File f) {
		// FILE takes anything that is not a directory.
		return (this == ANY) || ((this == DIRECTORY) == f.isDirectory());
	}
}
