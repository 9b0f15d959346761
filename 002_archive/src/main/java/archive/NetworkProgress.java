package archive;

/**
 * Lets a copy abort once the ProgressListener reports cancellation; getChunkLimit() always returns
 * zero.
 */
class NetworkProgress implements CopyMonitor {

    final ProgressListener request;
    final RemoteConnection owner;

    NetworkProgress(RemoteConnection owner, ProgressListener request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public boolean shouldAbort() {
        return request.isCancelled();
    }

    @Override
    public long getChunkLimit() {

        return 0;
    }

}
