package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A part in the DIME multipart stream. DIME parts are substantially simpler
 * than those of MIME: not much more than a content-type. Parts do not have
 * multipart boundaries, Content-Ids or other pleasantries.
 * 
 */
public class DimePart  {

	/**
	 * Construct a DIME part. 
	 */
	public DimePart(int type_, String contentType_, AbstractStream stream_)
		throws IOException {
		// Transfer mode 1 leaves the stream as given.
		this(type_, contentType_, stream_, 1);
	}

	/**
	 * Construct a DIME part. 
	 */
	public DimePart(
		int type_, 
		String contentType_, 
		AbstractStream stream_, 
		int transferMode_)
		throws IOException {
		/* Compress or inflate as specified. */
		switch(transferMode_) {
		// Mode 2 compresses and mode 3 inflates while reading, behind a byte counter. Any other
		// mode passes the stream through.
		case 2:
			stream_ = Compressor.compress(stream_);
			break;
		case 3:
			stream_ = new CountingInputStream(new InflaterInputStream(stream_));
			break;
		default:
			break;
		}
		stream = stream_;
		if (stream != null) {
			// The content type doubles as the stream's name.
			stream.setName(contentType_);
		}
		type = type_;
		contentType = contentType_;
		attachment = null;
		name = null;
		transferMode = transferMode_;
		contentId = null;
	}

	public String getContentType() {
		return contentType;
	}

	public long getSize() {
		if (stream == null) {
			// Reports 0 after close() or clearStream().
			return 0;
		} else {
			return stream.totalLength();
		}
	}
	
	
	public AbstractStream getStream() {
		return stream;
	}
	
	
	public void setAttachment(Object attachment_) {
		attachment = attachment_;
	}
	
  /** Returns the transfer mode. */
  public int getTransferMode() { return transferMode; }

	/**
	 * Close the stream and release associated resources.
	 */
	public void close()
		throws IOException {
		if (stream != null) {
			/* Drain through. */
			drainStream();

			stream.close();
			stream = null;
		}
	}

	/** Drain the stream. */
	protected void drainStream() {
		if (stream == null) {
			return;
		}
		/* Drain whatever is available from the stream. */
		try {
			if (stream.available() > 0) {
				byte[] buffer = new byte[1024];
				while (stream.available() > 0 && stream.read(buffer) != -1) {
					/* Drain the stream .. */
				}
			}
		} catch (Throwable ignore) {
		}
	}
	
	/** Clears the stream without closing it. */
	public void clearStream() {
		// The caller takes over the stream, and close() then does nothing.
		stream = null;
	}

	/**
	 * Stream-copy our content to an output stream. The copy can be monitored
	 * for abortion.
	 */
	public void writeTo(OutputStream out_, CopyMonitor monitor_)
		throws IOException {
		// getStream() is null after close() or clearStream().
		StreamUtils.copy(getStream(), out_, monitor_);
	}


	private String name;

	private int type;

	private String contentType;

	private AbstractStream stream;

	private Object attachment;

	/** The transfer mode. */
	private int transferMode;  
	
	/** The content id of the part. */
	private String contentId;
	
}
