/*
 * Byte sink that ignores every write and index call and serves only as a progress hook. seek
 * throws ExTerminated once the compiler reports it is terminated; otherwise it passes the value to
 * the compiler as progress. isClosed always returns false.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

public class ListenerStopOnTerminate implements ByteSink {
    public ListenerStopOnTerminate(FileSystemCompiler fileSystemCompiler) {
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
    public void seek(long number) throws FileSystemCompiler.ExTerminated {
        if (this.compiler.isTerminated())
            throw new FileSystemCompiler.ExTerminated();
        FileSystemCompiler.reportProgress(this.compiler, number);
    }

    final FileSystemCompiler compiler;
}
