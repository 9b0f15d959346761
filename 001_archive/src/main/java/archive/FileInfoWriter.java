/*
 * Appends one XML element per file or directory to an XmlWriter, opening each with push and
 * closing it with pop. writeEntry skips entries that cannot be read and picks the directory or
 * file form. Directories record name, optional description, absolute path, modification time and
 * writability; files also record their size. The named write overload always produces a directory
 * element, even for a plain file.
 */
package archive;

import java.io.File;

/**
 * Writes file and directory entries to an output XML document.
 */
public class FileInfoWriter {

    public static void writeEntry(XmlWriter writer, File f) {

        if (f.canRead()) {

            if (f.isDirectory()) {

                String name = f.getName();

                // Root directories have no name, so use the path.

                if ((name == null) || (name.length() == 0)) {
                    // For example, the root File("/") has an empty name, so its element is named
                    // "/".
                    name = f.getPath();
                }

                writeDirectory(writer, f, name, null);

            } else {
                writeFile(writer, f);
            }
        }
    }

    public static void write(XmlWriter writer, File f) {
        writeEntry(writer, f);
    }

    public static void write(XmlWriter writer, File f, String name, String description) {
        writeDirectory(writer, f, name, description);
    }

    public static void writeDirectory(XmlWriter writer, File f, String name, String description) {

        writer.push("directory");

        // A null name falls back to the file's own name; writeEntry passes a non-null one and no
        // description.
        writer.add("name", (name == null ? f.getName() : name));

        if (description != null) {
            writer.add("description", description);
        }

        writer.add("path", f.getAbsolutePath());

        writer.add("mtime", f.lastModified());
        writer.addBoolean("can-write", f.canWrite());

        writer.pop(); // (directory)
    }

    public static void writeFile(XmlWriter writer, File f) {

        writer.push("file");

        writer.add("name", f.getName());
        writer.add("path", f.getAbsolutePath());
        writer.add("size", f.length());
        writer.add("mtime", f.lastModified());
        writer.addBoolean("can-write", f.canWrite());

        writer.pop(); // (file)
    }
}
