/*
 * File match rule that matches only when the source's file at offset zero is a directory.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

public class DirectoryRule extends FileMatchRule {
    public DirectoryRule(String name) {
        super(name);
    }

    @Override
    public boolean matches(FileSystemCompiler compiler, FileSource file) {
        File f = file.fileAt(0);
        if (f.isDirectory()) {
            return true;
        }
        return false;
    }
}
