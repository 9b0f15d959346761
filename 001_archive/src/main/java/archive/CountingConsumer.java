/*
 * Visitor that counts each call and returns no output sink, so nothing is written.
 */
package archive;

public class CountingConsumer
        implements FileVisitor {
    private long count = 0L;

    public long getCount() {
        return this.count;
    }

    @Override
    public OutputSink call(FileMatcher pr, String assetId, FileInfo props) {
        this.count += 1L;
        return null;
    }
}
