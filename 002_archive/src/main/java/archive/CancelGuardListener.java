/*
 * Progress listener whose only active callback is advance. It aborts with ExTerminated once the
 * compiler reports termination, and otherwise passes the progress value to
 * FileSystemCompiler.notifyProgress.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;

public class CancelGuardListener implements ProgressListener {

    final FileSystemCompiler compiler;


    public CancelGuardListener(FileSystemCompiler c) {
        this.compiler = c;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void reportProgress(int listID, long progress) {
    }

    @Override
    public void reportSkipped(int listID, long progress) {
    }

    @Override
    public void onStart(int listSize) {
    }

    @Override
    public void onEnd(int listSize) {
    }

    @Override
    public void advance(long progress) throws ExTerminated {
        // Termination is checked before notifying, so a terminated run gets no further progress
        // report from this call.
        if (compiler.isTerminated())
            throw new ExTerminated();
        FileSystemCompiler.notifyProgress(compiler, progress);
    }
}
