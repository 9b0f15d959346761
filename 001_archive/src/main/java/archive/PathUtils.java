/*
 * Joins and splits path strings that use a given separator. joinPath places a single separator
 * between two non-empty parts. splitPath trims separators and then cuts at either the first or the
 * last separator.
 */
package archive;

public class PathUtils {
    public static String joinPath(String path1, String path2, String separator) {
        String newPath;
        // If either part is null or empty, the other part is returned unchanged.
        if (path2 == null || path2.length() == 0) {
            return path1;
        }
        if (path1 == null || path1.length() == 0) {
            return path2;
        }
        // When both sides carry the separator, only one copy is removed. For example
        // joinPath("a/", "/b", "/") gives "a/b".
        if (path1.endsWith(separator)) {
            if (path2.startsWith(separator)) {
                newPath = path1 + path2.substring(separator.length());
            } else {
                newPath = path1 + path2;
            }
        } else if (path2.startsWith(separator)) {
            newPath = path1 + path2;
        } else {
            newPath = path1 + separator + path2;
        }
        return newPath;
    }

    /**
     * With last true the path is cut at the final separator, giving directory and file name. With
     * last false it is cut at the first separator, giving the first segment and the rest.
     */
    public static PathParts splitPath(String path, char separator, boolean last) {
        PathParts parts = new PathParts();
        if (path == null || path.length() == 0 || (path.length() == 1 && path.charAt(0) == separator)) {
            parts.directory = null;
            parts.fileName = null;
            return parts;
        }
        // Leading separators are stripped only for first-separator splits, so with last true "/a"
        // keeps its slash.
        if (!last) {
            while (path.length() > 0 && path.charAt(0) == separator) {
                path = path.substring(1);
            }
        }
        while (path.length() > 0 && path.charAt(path.length() - 1) == separator) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.length() == 0) {
            parts.directory = null;
            parts.fileName = null;
        } else {
            int idx;
            if (last) {
                idx = path.lastIndexOf(separator);
            } else {
                idx = path.indexOf(separator);
            }
            if (idx == -1) {
                parts.directory = null;
                parts.fileName = path;
            } else {
                // A separator at index 0 means there is no directory. splitPath("/a/b", '/', true)
                // gives "/a" and "b", while "/a" gives null and "a".
                if (idx == 0) {
                    parts.directory = null;
                } else {
                    parts.directory = path.substring(0, idx);
                }
                parts.fileName = path.substring(idx + 1);
            }
        }
        return parts;
    }
}
