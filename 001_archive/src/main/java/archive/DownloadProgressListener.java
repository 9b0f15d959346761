/*
 * Receives byte counts from a ProgressInputStream and adds each increment, passed through seek, to
 * the owning download job's downloaded size. Every other ByteSink call is ignored, and isClosed
 * always returns false.
 */
package archive;

class DownloadProgressListener implements ByteSink {

    final AssetDownloadJob owner;

    DownloadProgressListener(AssetDownloadJob owner) {

        this.owner = owner;
    }

    /*
     * ByteSink implementation
     */
    @Override
    public boolean isClosed() {

        return false;
    }

    @Override
    public void writeLongTo(int seq, long v) {

        /* Ignore */
    }

    @Override
    public void writeLongAt(int seq, long v) {

        /* Ignore */
    }

    @Override
    public void writeIndex(int seq) {

        /* Ignore */
    }

    @Override
    public void clearIndex(int seq) {

        /* Ignore */
    }

    @Override
    public void seek(long seq) {
        this.owner.addDownloadedSize(seq);
    }
}
