package archive;

class NetworkProgress implements CopyThrottle {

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
    public long getChunkSize() {

        return 0;
    }

}
