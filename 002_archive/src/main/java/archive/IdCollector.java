/*
 * Counts resolve calls and returns null for each, producing no sink.
 */
package archive;

public class IdCollector implements MatchResolver {
    private long count = 0;

    public long getCount() {
        return this.count;
    }

    @Override
    public OutputSink resolve(FileMatcher p, String id, ArchiveItem item) {
        count++;
        return null;
    }
}
