package arc.message;

import archive.DescribedInputStream;
import archive.HeaderCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class DimeRecord extends DescribedInputStream {

	public DimeRecord(DataInputStream inputStream) throws DimeRecord.ExInvalidDIMEFormat, IOException {
		input = inputStream;
		id = null;
		readHeader();
	}

	
	public boolean isMessageBegin() {
		return messageBegin;
	}


	public boolean isMessageEnd() {
		return messageEnd;
	}


	public boolean isChunked() {
		return cf;
	}


	public int getTypeT() {
		return typeT;
	}
	
	
	@Override
	public String getName3() {
		return type;
	}


	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A recordLength of -1 marks that the final unchunked record has been fully read, so later
		// reads return end of stream.
		if (recordLength == -1) {
			return -1;
		}
		
		int bytesLeft = len;
		int total = 0;
		
		while (bytesLeft > 0) {
			if (recordLength == 0) {
				// With the chunk flag set, the next record header is read and its payload
				// continues this stream.
				if (isChunked()) {
					try {
						readHeader();
					} catch (IOException e) {
						throw e;
					} catch (Throwable e) {
						throw new IOException(e.getMessage());
					}
				} else {
					recordLength = -1;
					if (total > 0) {
						return total;
					} else {
						return -1;
					}
				}
			}

			// calculate how many bytes we will read, don't read more than current record
			int thisGoes = bytesLeft;
			// A read never crosses a record boundary; for a 10-byte record with 7 already read, a
			// request of 8 reads only 3 before the next header.
			if (bytesRead + thisGoes > recordLength) {
				thisGoes = (int)(recordLength - bytesRead);
			}
			
			// read all bytes
			int bytesLeftThisRecord = thisGoes;
			while (bytesLeftThisRecord > 0) {
				int got = input.read(b, off, bytesLeftThisRecord);
				if (got == -1) {
					throw new EOFException("End of data input stream reached while reading DIME record. Attempting to read " + bytesLeftThisRecord + " byte(s). Current position is " + bytesRead + " in a record of length " + recordLength);
				}
				bytesLeftThisRecord -= got;
				off += got;
			}
			
			bytesRead += thisGoes;
			bytesLeft -= thisGoes;
			total += thisGoes;
			
			if (bytesRead == recordLength) {
				// all bytes from this record have been read
				try {
					// Payloads are padded to a multiple of 4, so a 10-byte record is followed by 2
					// padding bytes.
					skipPadding(recordLength);
					recordLength = 0;
				} catch (Throwable e) {
					throw new IOException(e.getMessage());
				}
			}
		}
		
		return total;
	}


	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		if (read(b, 0, 1) == -1) {
			return -1;
		}
		
		// The signed byte is mapped to 0 to 255, for example -1 becomes 255.
		if (b[0] < 0) {
			return 256 + b[0];
		} else {
			return b[0];
		}
	}


	@Override
	public void close() throws IOException {
		try {
			drain();
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException(e.getMessage());
		}
	}


	/*
	 * Skips the rest of the current record and of all following chunks.
	 */
	@Override
	public void drain() throws DimeRecord.ExInvalidDIMEFormat, IOException {
		// Drains the current record and every following chunk, so the underlying stream is left at
		// the next record boundary.
		while (isChunked() || (recordLength > 0)) {
			if (recordLength > 0) {
				long skipped = recordLength - bytesRead;
				try {
					input.skipNBytes(skipped);
				} catch (Throwable e) {
					// the end of the stream or an error stops the skip
				}
				skipPadding(recordLength);
				recordLength = 0;
			}
			if (isChunked()) {
				readHeader();
			}
		}
	}
	
	/*
	 * Number of bytes left in this record. Doesn't tell how much is left in
	 * the full payload when chunked flag is set.
	 */
	@Override
	public long remaining() {
		return recordLength;
	}

	
	@Override
	public long totalLength() {
		return -1; // unknown when reading from stream
	}
	
	
	private void readHeader() throws DimeRecord.ExInvalidDIMEFormat, IOException {

		int hdr = input.read();
		if (hdr == -1) {
			recordLength = 0;
			cf = false;
			throw new EOFException("Unexpected end of stream");
		}
		// The top five bits of the first header byte hold the version and the lowest three bits
		// hold the begin, end and chunk flags.
		int version = (hdr & 0xF8) >> 3;
		if (version != 1) {
			throw new IOException("DIME version 1 supported. Cannot read DIME version " + version);
		}
		messageBegin = ((hdr & 0x04) != 0);
		messageEnd = ((hdr & 0x02) != 0);
		cf = ((hdr & 0x01) != 0);

		int b = input.read();
		if (b == -1) {
			throw new IOException("Unexpected end of stream");
		}
		typeT = (b & 0xF0) >> 4;
		
		// check for reserved TYPE_T
		switch (typeT) {
			case 0x00:
			case 0x01:
				// type is kept for these TYPE_T values
				break;
				
			case 0x02:
				type = null;
				break;
				
			case 0x03:
				type = null;
				break;
				
			case 0x04:
				type = null;
				break;
				
			default:
				throw new DimeRecord.ExInvalidDIMEFormat("Invalid (reserved) TYPE_T: " + typeT);
		}
		
		int size_options = HeaderCodec.readInt(input);
		int size_id = HeaderCodec.readInt(input);
		int size_type = HeaderCodec.readInt(input);
		recordLength = HeaderCodec.readLong(input);
		
		// Negative sizes from the header are rejected before they are used for skipping or
		// allocating.
		if (size_id < 0 || size_type < 0 || recordLength < 0) {
			throw new DimeRecord.ExInvalidDIMEFormat("Negative length in DIME record header");
		}
		
		if (size_options > 0) { // read and skip over options, we don't process them
			input.skipBytes(size_options + paddingFor(size_options));
		}
		if (size_id > 0) {
			// pick up the ID
			byte[] id_bytes = readField(size_id, "id");
			id = new String(id_bytes);
			skipPadding(size_id);
		}
		if (size_type == 0) {
			if (typeT != 0x03) { // there should be no type
				type = null;
			}
		} else {
			if (typeT == 0x03) {
				throw new DimeRecord.ExInvalidDIMEFormat("TYPE_LENGTH must be zero if the TYPE_T is set to 0x3 (Unknown)");
			} else if (typeT == 0x04) {
				throw new DimeRecord.ExInvalidDIMEFormat("TYPE_LENGTH must be zero if the TYPE_T is set to 0x4 (None)");
			}
			// found type
			byte[] type_bytes = readField(size_type, "type");
			type = new String(type_bytes);
			skipPadding(size_type);
		}
		
		// reset number of bytes read for this record
		bytesRead = 0;
	}
	
	
	private byte[] readField(int size, String what) throws IOException {
		// Fields are read through a buffer of at most 4096 bytes so a large declared size does not
		// allocate that much memory up front.
		final byte[] buf = new byte[Math.min(size, 4096)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int left = size;
		while (left > 0) {
			int got = input.read(buf, 0, Math.min(left, buf.length));
			if (got == -1) {
				throw new IOException("Could not read " + what);
			}
			out.write(buf, 0, got);
			left -= got;
		}
		return out.toByteArray();
	}
	
	
	private static int paddingFor(long size) {
		// Padding rounds up to a multiple of 4; sizes 5, 6, 7 and 8 give 3, 2, 1 and 0.
		int padding = (int)(size % 4);
		if (padding > 0) {
			padding = 4 - padding;
		}
		return padding;
	}
	
	
	private void skipPadding(long size) {
		if (size == 0) {
			return;
		}
		
		try {
			input.skipNBytes(paddingFor(size));
		} catch (Throwable e) {
			// the end of the stream or an error stops the skip
		}
	}
	
	
	private boolean messageBegin;
	private boolean messageEnd;
	private boolean cf;
	private String id;
	private int typeT;
	private String type;
	private long recordLength;
	private long bytesRead;
	private DataInputStream input;
}
