package archive;

import arc.file.matching.FileSystemCompiler$ExTerminated;

/**
 * Receives entry and byte counts during a transfer; advance may end the transfer by throwing.
 */
public interface ProgressListener {
	public void reportSkipped(int entryCount, long bytesSkipped);
	
	public void reportProgress(int entryCount, long bytesTransferred);
	
	public boolean isCancelled();
	
	public void advance(long bytesAckd) throws FileSystemCompiler$ExTerminated;
	
	public void onStart(int entryCount);
	
	public void onEnd(int entryCount);
}
