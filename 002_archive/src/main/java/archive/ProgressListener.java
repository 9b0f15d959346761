package archive;

import arc.file.matching.FileSystemCompiler;

/**
 * Receives entry and byte counts during a transfer; advance may end the transfer by throwing.
 */
public interface ProgressListener {
	public void reportSkipped(int entryCount, long bytesSkipped);
	
	public void reportProgress(int entryCount, long bytesTransferred);
	
	public boolean isCancelled();
	
	public void advance(long bytesAckd) throws FileSystemCompiler.ExTerminated;
	
	public void onStart(int entryCount);
	
	public void onEnd(int entryCount);

  /**
   * Receives progress as an int size and a long amount.
   */
  public default void onProgress(int size, long amount) {
  }

}
