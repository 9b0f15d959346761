package archive;

import lombok.SneakyThrows;

/**
 * A service call invocation handler that accepts a single stream output from
 * the service. This class is useful when the number of output streams of a
 * service is limited to one and you need a reference to the stream after the
 * service invocation.
 * <p>
 * 
 * The service that is called must have the same number min as max.
 *  
 */
public class SingleStreamHandler implements OutputHandler {

	private AbstractStream stream;
	private String streamName;
	private boolean setCalled;

	public SingleStreamHandler() {
		this.stream = null;
		this.streamName = null;
		this.setCalled = false;
	}

	@Override
	public int getMaxOutputs() {
		return 1;
	}

	@Override
	public int getMinOutputs() {
		return 1;
	}

	@Override
	public void setReceivedCount(int nbOutputs) {
		// Don't care
	}

	@Override
	@SneakyThrows
	public boolean consume(AbstractStream stream, String streamName) {
		// A second stream is rejected, because setCalled is never set to true. The copy below,
		// which drains that stream, is never reached.
		if (this.stream != null) {
			if (!setCalled) {
				throw new Exception("Attempt to set reference stream more than once!");
			}
			StreamUtils.copy(stream, CountingOutputStream.INSTANCE);
		}
		this.stream = stream;
		this.streamName = streamName;
		// Returning true means the handler takes ownership, so readOutputs does not close the
		// packet stream once consume returns.
		return true;
	}

	/**
	 * Returns the received stream
	 * 
	 * @return The stream
	 */
	public AbstractStream getStream() {
		return this.stream;
	}
}
