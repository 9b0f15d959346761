package archive;

public class PathUtils {
	/**
	 * Joins parent and local with exactly one separator. Separators already present on both sides
	 * are reduced to one, and an empty part yields the other.
	 */
	public static String joinWithSeparator(String parent, String local, String separator) {
		String joined;

		if ((local == null) || (local.length() == 0))
			return parent;

		if ((parent == null) || (parent.length() == 0))
			return local;

		if (parent.endsWith(separator)) {
			if (local.startsWith(separator)) {
				joined = parent + local.substring(separator.length());
			} else {
				joined = parent + local;
			}
		} else if (local.startsWith(separator)) {
			joined = parent + local;
		} else {
			joined = parent + separator + local;
		}

		return joined;
	}

	/**
	 * Same as joinWithSeparator.
	 */
	public static String joinPath(String path1, String path2, String separator) {
		return joinWithSeparator(path1, path2, separator);
	}
	
	/**
	 * Splits the path at the specified separator char into
	 * head and tail: at the last separator if leaveSeparator is set,
	 * otherwise at the first one after stripping leading separators.
	 */
	public static NamespaceName splitOnChar(String path, char separatorChar, boolean leaveSeparator) {
		NamespaceName name = new NamespaceName();
		
		// An empty path, or a path that is only a separator, gives null head and null tail.
		if (path == null || path.length() == 0 || (path.length() == 1 && path.charAt(0) == separatorChar)) {
			name.head = null;
			name.tail = null;
			return name;
		}
		
		if (!leaveSeparator) {
			while (path.length() > 0 && path.charAt(0) == separatorChar) {
				path = path.substring(1);
			}
		}
		
		// strip any trailing separators
		while (path.length() > 0 && path.charAt(path.length() - 1) == separatorChar) {
			path = path.substring(0, path.length() - 1);
		}
		
		if (path.length() == 0) {
			name.head = null;
			name.tail = null;
			return name;
		}
		
		// For example, "a/b/c" with leaveSeparator gives head "a/b" and tail "c"; without it, head
		// "a" and tail "b/c".
		int slashPos = leaveSeparator ? path.lastIndexOf(separatorChar) : path.indexOf(separatorChar);
		
		if (slashPos == -1) {
			name.head = null;
			name.tail = path;
			return name;
		}
		
		// A separator at position 0 can remain only when leaveSeparator keeps leading separators;
		// the head is then null.
		if (slashPos == 0) 
			name.head = null;
		else 
			name.head = path.substring(0, slashPos);
		
		name.tail = path.substring(slashPos + 1);
		return name;
	}

	/**
	 * Same as splitOnChar, with the head returned as the directory and the tail as the file name.
	 */
	public static PathParts splitPath(String path, char separator, boolean last) {
		NamespaceName name = splitOnChar(path, separator, last);
		PathParts parts = new PathParts();
		parts.directory = name.head;
		parts.fileName = name.tail;
		return parts;
	}
}
