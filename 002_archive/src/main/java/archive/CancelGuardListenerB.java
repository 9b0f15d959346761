/*
 * Progress listener that ignores every callback except advance. That method throws ExTerminated
 * when the compiler is terminated and otherwise forwards the progress value to the compiler.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

public class CancelGuardListenerB implements ProgressListener {
    final FileSystemCompiler compiler;

    public CancelGuardListenerB(FileSystemCompiler c) {
        compiler = c;
    }

    public boolean isCancelled() {
        // Always reports not cancelled, so stopping is signalled only through the exception thrown
        // by advance.
        return false;
    }

    public void reportProgress(int listID, long progress) {
    }

    public void reportSkipped(int listID, long progress) {
    }

    public void onStart(int listSize) {
    }

    public void onEnd(int listSize) {
    }

    public void advance(long progress) throws ExTerminated {
        if (compiler.isTerminated())
            throw new ExTerminated();

        FileSystemCompiler.notifyProgress(this.compiler, progress);
    }
}
