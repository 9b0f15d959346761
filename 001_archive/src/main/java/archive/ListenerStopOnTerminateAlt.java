/*
 * Behaves like ListenerStopOnTerminate: writes and index calls do nothing and isClosed returns
 * false. seek throws ExTerminated once the compiler is terminated and otherwise forwards the value
 * as progress.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

public class ListenerStopOnTerminateAlt
    implements ByteSink {
    final FileSystemCompiler compiler;

    public ListenerStopOnTerminateAlt(FileSystemCompiler fileSystemCompiler) {
        this.compiler = fileSystemCompiler;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void writeIndex(int b) {
    }

    @Override
    public void writeLongTo(int i, long b) {
    }

    @Override
    public void writeLongAt(int value, long j) {
    }

    @Override
    public void clearIndex(int i) {
    }

    @Override
    public void seek(long number)
            throws FileSystemCompiler.ExTerminated {
        // The termination check comes first, so no progress is reported once the compiler is
        // terminated.
        if (this.compiler.isTerminated()) {
            throw new FileSystemCompiler.ExTerminated();
        }
        FileSystemCompiler.reportProgress(this.compiler, number);
    }
}
