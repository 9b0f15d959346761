/*
 * Finds a free file name next to a given file by inserting an increasing counter before its
 * extension, checking the file system for each candidate.
 */
package archive;

import java.io.File;

public class FileNamer {

    /**
     * Return the next unused file name.
     * 
     * @param src
     *            The requested file.
     * @return The first unused file.
     */
    public static File nextAvailable(File src) {
        return (nextAvailableWithSuffix(src, null));
    }

    /**
     * The optional ext is kept as an outer suffix: for "data.tar.gz" with ".gz" the candidates are
     * data_1.tar.gz, data_2.tar.gz and so on until one does not exist.
     */
    public static File nextAvailableWithSuffix(File src, String ext) {

        String baseName = src.getName();
        if (ext != null && baseName.endsWith(ext)) {
            // Strips the length of ext.
            baseName = baseName.substring(0, baseName.length() - ext.length());
        }

        File next = null;
        File parent = src.getParentFile();
        String base;
        String sfx = null;

        int dot = baseName.lastIndexOf('.');
        // A name with no dot, such as README, gets README_1.
        if (dot == -1) {
            base = baseName;
        } else {
            base = baseName.substring(0, dot);
            // A trailing dot leaves sfx null, so "name." yields "name_1" without the dot.
            if (dot != (baseName.length() - 1)) {
                sfx = baseName.substring(dot + 1);
            }
        }

        for (int ii = 1; ii < Integer.MAX_VALUE; ii++) {
            StringBuilder name = new StringBuilder();
            name.append(base);
            name.append('_');
            name.append(ii);
            if (sfx != null) {
                name.append('.');
                name.append(sfx);
            }
            if (ext != null) {
                name.append(ext);
            }
            // Candidates are tried in the same parent directory as src.
            next = new File(parent, name.toString());
            if (next.exists() == false) {
                break;
            }
        }

        return (next);
    }

}
