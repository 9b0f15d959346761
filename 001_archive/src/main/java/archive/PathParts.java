/*
 * Result holder for PathUtils.splitPath; either field may be null.
 */
package archive;

public class PathParts {
    public String directory;
    public String fileName;
}
