/*
 * Static string helpers that split slash-delimited paths and dot-delimited names, returning plain
 * strings or a mutable PathAndName pair. Each helper uses lastIndexOf, so only the last delimiter
 * or dot counts.
 */
package arc.mf.client.file;

public class FileUtil {

    public static class PathAndName {

        private String _path;
        private String _name;

        public PathAndName(String path, String name) {
            _path = path;
            _name = name;
        }

        public String path() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        public String name() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }
    }

    public static String nameWithoutExtension(LocalFile lf) {
        return nameWithoutExtension(lf.name());
    }

    public static String nameWithoutExtension(String name) {
        // Only the last dot counts, so "a.tar.gz" gives "a.tar"; a name with no dot comes back
        // unchanged.
        int idx = name.lastIndexOf('.');
        if (idx == -1) {
            return name;
        }
        return name.substring(0, idx);
    }

    private static final char SLASH = '/';

    public static String name(String path) {
        int idx = path.lastIndexOf(SLASH);
        if (idx == -1) {
            return path;
        }
        return path.substring(idx + 1);
    }

	public static String extension(LocalFile lf) {
		return extension(lf.name());
	}
	
	public static String extension(String name) {
        int idx = name.lastIndexOf('.');
        // A name with no dot gives null rather than an empty string, while a trailing dot as in
        // "a." gives an empty extension.
        if (idx == -1) {
            return null;
        }
        return name.substring(idx + 1);
	}

    public static String parentPath(String path) {
        return parentPath(path, SLASH);
    }

    public static String parentPath(String path, char delimiter) {
        // Requires the delimiter to be present: "a/b/c" gives "a/b", but with no delimiter
        // lastIndexOf yields -1 and substring throws StringIndexOutOfBoundsException.
        return path.substring(0, path.lastIndexOf(delimiter));
    }

    public static PathAndName pathAndName(String path) {
        return pathAndName(path, SLASH);
    }

    public static PathAndName pathAndName(String path, char delimiter) {
        // Splits at the last delimiter, so "a/b/c" gives path "a/b" and name "c"; as with
        // parentPath, the delimiter must be present.
        int lastPos = path.lastIndexOf(delimiter);
        return new PathAndName(path.substring(0, lastPos), path.substring(
                lastPos + 1));
    }
}
