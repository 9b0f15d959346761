package arc.message;

import archive.HeaderCodec;
import archive.AbstractStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Basic InputStream reading from a DIME message record. Handles chunking by
 * transparently reading through a sequence of chunks as if they came from a
 * single record.
 */
public class DimeRecord extends AbstractStream {

	private DataInputStream input;
	private boolean messageBegin;
	private boolean messageEnd;
	private boolean chunked;
	private long recordLength;
	private long bytesRead;
	private String id;
	private int typeT;
	private String type;

	public DimeRecord(DataInputStream in) throws DimeRecord.ExInvalidDIMEFormat,
			IOException {
		input = in;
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
		return chunked;
	}

	public int getTypeT() {
		return typeT;
	}

	public String getType() {
		return type;
	}

	/**
	 * Transparently handles chunked DIME records
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (recordLength == -1)
			return -1;

		int br = 0;
		int r = 0;

		/*
		 * While there are more bytes to read and the input stream returns more bytes
		 */
		while (len > 0) {
			if (recordLength == 0) {
				if (!isChunked()) {
					// No more bytes
					recordLength = -1;

					if (br > 0)
						return br;
					else
						return -1;
				}
				else {
					try {
						// There are more bytes to read from the next chunk
						readHeader();
					} catch (IOException ex) {
						throw ex;
					} catch (Throwable th) {
						throw new IOException(th.getMessage());
					}
				}
			}

			int l = len;

			if (bytesRead + l > recordLength)
				l = (int) (recordLength - bytesRead);

			int rl = l;

			while (rl > 0) {
				r = input.read(b, off, rl);

				if (r == -1) {
					throw new EOFException(
							"End of data input stream reached while reading DIME record. Attempting to read "
									+ rl + " byte(s). Current position is "
									+ bytesRead + " in a record of length "
									+ recordLength);
				}

				rl -= r;
				off += r;
			}

			bytesRead += (long)l;
			len -= (long)l;
			br += (long)l;

			if (bytesRead == recordLength) {
				try {
					// Skip past any padding bytes
					skipPadding(recordLength);
					// Prepare to read next chunk
					recordLength = 0;
				} catch (IOException ex) {
					throw ex;
				} catch (Throwable th) {
					throw new IOException(th.getMessage());
				}
			}
		}

		return br;
	}

	/**
	 * Read a single byte.
	 */
	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];

		if (read(b, 0, 1) == -1) {
			return -1;
		}

		if (b[0] < 0) {
			return 256 + b[0];
		} else {
			return b[0];
		}
	}

	@Override
	public void close() throws IOException {
		try {
			// All bytes must be read to position the stream at the next DIME
			// record
			drain();
		} catch (IOException ex) {
			throw ex;
		} catch (Throwable th) {
			throw new IOException(th.getMessage());
		}
	}

	/**
	 * Read all content so the record is positioned to read the next record
	 */
	@Override
	public void drain() throws DimeRecord.ExInvalidDIMEFormat, IOException {
		// Keep looping until all chunks have been read
		while (isChunked() || recordLength > 0) {
			if (recordLength > 0) {
				long bytesLeft = recordLength - bytesRead;

				try {
					input.skipNBytes(bytesLeft);
				} catch (Throwable th) {
					// the end of the stream or a failed read ends the skip
				}

				skipPadding(recordLength);

				// Prepare to read next chunk
				recordLength = 0;
			}

			// Read next chunk and repeat if there are more
			if (isChunked())
				readHeader();
		}
	}

	/**
	 * The length of the current chunk; 0 once it has been read and -1 at the
	 * end of the record
	 */
	@Override
	public long bytesRemaining() {
		return recordLength;
	}

	/**
	 * Always -1.
	 */
	@Override
	public long totalLength() {
		return -1;
	}

	private void readHeader() throws DimeRecord.ExInvalidDIMEFormat, IOException {
		int b = input.read();

		if (b == -1) {
			// There is nothing more to read
			recordLength = 0;
			chunked = false;
			throw new EOFException("Unexpected end of stream");
		}

		// The first 5-bit group specifies the DIME version
		int version = ((b & 0xf8) >> 3);

		if (version != 1) {
			// DIME VERSION (11111000 = 0xf8)
			throw new IOException(
					"DIME version 1 supported. Cannot read DIME version "
							+ version);
		}

		messageBegin = (b & 0x04) != 0;
		messageEnd = (b & 0x02) != 0;
		chunked = (b & 0x01) != 0;
		b = input.read();

		if (b == -1)
			throw new IOException("Unexpected end of stream");

		// Get TYPE_T value
		typeT = ((b & 0xf0) >> 4);

		switch (typeT) {
		case 0:
		case 1:
			break;
		case 2:
		case 3: // Unknown
			type = null;
			break;
		case 4: // None
			type = null;
			break;
		default: // Reserved or unknown
			throw new DimeRecord.ExInvalidDIMEFormat("Invalid (reserved) TYPE_T: "
					+ typeT);
		}

		// Read the length required to read options, id, type, and length

		int optionsLength = HeaderCodec.readInt(input);
		int idLength = HeaderCodec.readInt(input);
		int typeLength = HeaderCodec.readInt(input);
		recordLength = HeaderCodec.readLong(input);
		// ----------------------------------------------
		// Read OPTIONS (ignore them)

		if (optionsLength > 0) {
			input.skipBytes(optionsLength + padLength(optionsLength));
		}

		// ----------------------------------------------
		// Read ID

		if (idLength > 0) {
			byte[] idBytes = new byte[idLength];

			if (input.read(idBytes) != idLength) {
				throw new IOException("Could not read id");
			}

			id = new String(idBytes);
			skipPadding(idLength);
		}

		// ----------------------------------------------
		// Read TYPE

		if (typeLength == 0) {
			if (typeT != 0x3) // 0011 Unknown
				type = null;
		}
		else
		{
			if (typeT == 0x3) // 0011 Unknown
				throw new DimeRecord.ExInvalidDIMEFormat(
						"TYPE_LENGTH must be zero if the TYPE_T is set to 0x3 (Unknown)");
			else if (typeT == 0x4) // 0100 None
				throw new DimeRecord.ExInvalidDIMEFormat(
						"TYPE_LENGTH must be zero if the TYPE_T is set to 0x4 (None)");

			byte[] typeBytes = new byte[typeLength];

			if (input.read(typeBytes) != typeLength) {
				throw new IOException("Could not read type");
			}

			type = new String(typeBytes);
			skipPadding(typeLength);
		}

		bytesRead = 0;
	}

	/**
	 * Return the number of bytes required for padding to a 4-byte boundary
	 */
	private static int padLength(long size) {
		int pad = (int) (size % 4);

		if (pad > 0)
			pad = 4 - pad;

		return pad;
	}

	/**
	 * Skip the padding bytes that follow a field of the given size.
	 */
	private void skipPadding(long size) throws IOException {
		if (size == 0)
			return;

		try {
			input.skipNBytes(padLength(size));
		} catch (Throwable th) {
			// the end of the stream or a failed read ends the skip
		}
	}

	/**
	 * The data read does not follow the DIME record format.
	 */
	public static class ExInvalidDIMEFormat extends Exception {
		public ExInvalidDIMEFormat(String message) {
			super(message);
		}
	}

}
