package archive;

import arc.network.Network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A stream of parts, each preceded by a fixed-size protocol header.
 */
public class ProtocolStream implements RecordSource {
	
	public ProtocolStream(InputStream in) {
		input = new PositionalInputStream(in);
		remaining = -1;     // unknown count
		attachments = null; // no attachments
		// The header is 16 bytes: 1 version, 1 flags, 8 length, 4 remaining count, 2 content-type
		// length.
		header = new byte[16];
		current = null;
		filter = null;
	}
 
	public boolean hasNext() {
		// remaining is -1 before the first header, so next() must read one to learn the count.
		if (remaining == -1) {
			/* Must call next() to find out. */
			return true;
		} else if (remaining > 0) {
			return true;
		} else {
			return false;
		}
	}

	
	public DimePart next() {
		try {
			if (!hasNext()) 
				return null;
			
			int pos = 0;
			readHeader();
			
			/* First byte is version. */
			byte version = ByteCodec.readByte(header, pos++);
			if (version != 1) {
				throw new Exception(
					"Unsupported network protocol version ("
						+ version + ") received from server.");
			}
			
			/* Second byte is flags. */
			byte flags = ByteCodec.readByte(header, pos++);
	
			/* Next 8 bytes are length of stream (or -1) */
			long size = ByteCodec.readLong(header, pos);
			pos += 8;
			
			/* Next 4 bytes are remaining item count */
			remaining = ByteCodec.readInt(header, pos);
			pos += 4;
	
			/* Next two bytes are content type length */
			int typeLen = (int) ByteCodec.readShort(header, pos);
			pos += 2;
			
			String contentType;
			if (typeLen == 0)
				contentType = "content/unknown";
			else {
				/* Next n bytes are the content-type string. */
				byte[] data;
				// Content types of up to 16 bytes reuse the header buffer. The header fields are
				// already decoded, so overwriting them loses nothing.
				if (typeLen <= header.length) {
					/* Use the header buffer as a data buffer. */
					data = header;
				} else {
					data = new byte[typeLen];
				}
				// The UTF-8 content-type bytes follow the header directly on the stream.
				readFully(data, typeLen);
				contentType = new String(data, 0, typeLen, "UTF-8");
			}
			
			/* Construct a stream. */
			AbstractStream strm;
			// A length of -1 means chunked framing. Otherwise exactly size bytes belong to this
			// part.
			if (size == -1) {
				/* Chunked encoding. */
				strm = new CountingInputStream(new ChunkedInputStream2(input));
			} else {
				/* Bounded. */
				strm = new BoundedInputStream(input, size);
			}
			/* Filter, maybe. */
			if (filter != null) {
				strm = new ProgressInputStream(filter, strm, true);
			}
			
			/* Deal with inflation. */
			int transferMode = 1;
			// Flag bit 0 marks a compressed payload, which mode 3 inflates while reading.
			if ((flags & 1) == 1) {
				transferMode = 3;
			}
			
			DimePart part = new DimePart(1, contentType, strm, transferMode);
			
			/* Add the attachment object to the part. */
			if (attachments != null) {
				part.setAttachment(attachments.get(attachmentIndex++));
				if (attachmentIndex == attachments.size()) {
					/* Finished with the attachments list. */
					attachments = null;
				}
			}
			// Kept so that drain() can close a part the caller has not finished with.
			current = part;
			return part;	
			
		} catch (Throwable t) {
			// IOException and the other checked failures escape here undeclared.
			throw sneakyThrow(t);
		}
	}
	
	
	/**
	 * Reads the version, flags, length, remaining count and content type
	 * length fields from the stream.  
	 */
	private void readHeader() throws IOException {
		readFully(header, 16);
	}
	
	
	private void readFully(byte[] inf, int len) 
		throws IOException {
		int p = 0;
		while (p < len) {
			// A single read may return fewer bytes than asked, hence the loop. End of stream
			// before len bytes raises Network.ExEOS.
			int m = input.read(inf, p, len - p);
			if (m == -1) 
				throw new Network.ExEOS();
			p += m;
		}
	}
	
	
	
	
	/** Returns the remaining count. */
	public int getCount() {
		return remaining;
	}
	
	public void setEnd(boolean end_) {
		end = end_;
	}

	
	public boolean isEnd() {
		return end;
	}
	
	public void drain() throws IOException {
		// The part still open is closed before more headers are read. With the count still
		// unknown, next() reads a header, so this may block until one arrives.
		if (current != null)
				current.close();
		for (DimePart p = next(); p != null; p = next()) {
			p.close();
		}
	}

	/** Rethrows the given throwable without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
	private InputStream input;
	private int remaining;
	private List attachments;
	private int attachmentIndex;
	private byte[] header;
	private boolean end = false;
	private DimePart current;
	private ByteSink filter;
}
