package archive;

import arc.file.matching.FileSystemCompiler;

/**
 * Receives entry and byte counts during a transfer; advance may end the transfer by throwing.
 * It is also a ByteSink (001's name for the same listener), answering to ByteSink's names.
 */
public interface ProgressListener extends ByteSink {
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

	public default boolean isClosed() {
		return isCancelled();
	}

	public default void seek(long position) throws FileSystemCompiler.ExTerminated {
		advance(position);
	}

	public default void writeLongAt(int index, long value) {
		reportSkipped(index, value);
	}

	public default void writeLongTo(int index, long value) {
		reportProgress(index, value);
	}

	public default void clearIndex(int index) {
		onEnd(index);
	}

	public default void writeIndex(int index) {
		onStart(index);
	}

}
