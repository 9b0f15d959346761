/*
 * Compile task that matches any file source, whatever the compiler or its current file.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

public class AcceptAllRule extends CompileTask {
    public AcceptAllRule(String name) {
        super(name);
    }

    @Override
    public boolean matches(FileSystemCompiler compiler, FileSource file) {
        return true;
    }
}
