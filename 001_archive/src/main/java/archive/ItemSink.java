package archive;

import java.util.zip.DataFormatException;

/**
 * A stage of the archive pipeline: takes the frames of archive entries one at a time and passes
 * them on (transforms, the sequence buffer, the archive writer).
 */
public interface ItemSink {
	public void accept(WriteRequest item) throws DataFormatException;

	/**
	 * Same as accept. ParallelTransformer and TransformWorker hand items on under this name.
	 */
	public default void process(WriteRequest item) throws DataFormatException {
		accept(item);
	}
}
