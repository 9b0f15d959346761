/*
 * An interface with a closed check, a seek that may throw FileSystemCompiler.ExTerminated, and
 * operations keyed by an int index that take long values.
 */
package archive;

import arc.file.matching.FileSystemCompiler;

public interface ByteSink {
    boolean isClosed();

    void seek(long position) throws FileSystemCompiler.ExTerminated;

    void writeLongAt(int index, long value);

    void writeLongTo(int index, long value);

    void clearIndex(int index);

    void writeIndex(int index);
}
