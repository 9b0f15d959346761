package archive;

import arc.archive.ArchiveXmlOutput;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the native archive format, version 3, on the caller's thread: the layout of ArchiveWriter
 * and BlockWriter, which BinaryArchiveReader and ArchiveReader read back.
 * <p>
 * Each entry is cut into 64 KiB chunks. The first goes into the entry's named record, the others
 * into data records, and an end record follows (an empty entry is just a named record with no
 * data). Chunks are deflated on their own (method 2) unless the compression level is 0 or the
 * chunk is under 16 bytes (stored, method 1). Close writes the index blocks and the footer.
 */
public class BufferedOutputWriter implements OutputWriter {
	/**
	 * Written first in every archive, followed by the version; the readers check both.
	 */
	private static final long MAGIC_NUMBER = 132623518077183L;
	private static final long FORMAT_VERSION = 3;

	/**
	 * Also the size of the output buffer, so a whole chunk goes out in one write.
	 */
	private static final int CHUNK_SIZE = 64 * 1024;

	// Index blocks hold up to 1000 entries.
	private static final int BLOCK_ENTRIES = 1000;

	private OutputStream out;
	private long position;

	private int compressionLevel;
	private Charset charset;
	private CRC32 crc;

	private byte[] header;
	private byte[] chunk;
	private Deflater deflater;

	private long nextId;
	private long entryCount;
	private long totalSize;

	// Index entries not yet written, and the offset of the last index block written (-1: none).
	private List pending;
	private long lastBlock;

	/**
	 * @param compressionLevel deflate level for the chunks; 0 stores them
	 * @param charset for the entry names; null means UTF-8
	 * @param isChecked whether records carry a CRC-32 of their data
	 */
	public BufferedOutputWriter(OutputStream out, int compressionLevel, String charset, boolean isChecked)
			throws IOException {
		// Position counts bytes from this writer's start, so every offset in the index is relative
		// to where it began writing.
		this.out = new BufferedOutputStream(out, CHUNK_SIZE);
		this.position = 0;
		this.compressionLevel = compressionLevel;
		// An unknown or malformed charset name throws here, before anything is written.
		this.charset = Charset.forName((charset == null) ? "UTF-8" : charset);
		this.crc = isChecked ? new CRC32() : null;

		// 52 bytes fits the largest fixed header, a named record with a checksum.
		header = new byte[52];
		chunk = new byte[CHUNK_SIZE];
		// A level of 0 or less makes no deflater, so every chunk is stored.
		deflater = (compressionLevel > 0) ? new Deflater(compressionLevel) : null;

		// Entry ids start at 1.
		nextId = 1;
		entryCount = 0;
		totalSize = 0;
		pending = new ArrayList();
		lastBlock = -1;

		writeHeader();
	}

	/**
	 * Magic number, version, creation time, checksum flag and an archive name of length 0.
	 */
	private void writeHeader() throws IOException {
		int p = 0;
		p = ByteCodec.writeLong(header, p, MAGIC_NUMBER);
		p = ByteCodec.writeInt(header, p, FORMAT_VERSION);
		p = ByteCodec.writeLong(header, p, System.currentTimeMillis());
		p = ByteCodec.writeBoolean(header, p, crc != null);
		p = ByteCodec.writeInt(header, p, 0);
		writeBytes(header, 0, p);
	}

	/**
	 * The type, a MIME type name or null, is kept in the entry's index record.
	 */
	public void addEntry(String type, String name, DescribedInputStream in)
			throws ArchiveXmlOutput.ExInvalidType, IOException {
		// The type needs a '/' after at least one character: "text/plain" passes, "/x" and "plain"
		// fail, before any id is used or byte written.
		if ((type != null) && (type.indexOf('/') <= 0)) {
			throw new ArchiveXmlOutput.ExInvalidType();
		}

		long id = nextId++;
		byte[] nameBytes = name.getBytes(charset);
		// Offset of the named record, the first record of this entry.
		long start = position;

		int length = readChunk(in);
		// A first chunk that is not full holds the whole entry; otherwise the stream knows its size.
		long size = (length < CHUNK_SIZE) ? length : in.totalLength();
		long written = length;
		long seq = 0;

		// Named record: type, length, id, chunk, size, method, raw length, name length, [crc].
		byte[] data = pack(length);
		// pack hands back the chunk array itself only when storing, so identity tells the method.
		int method = (data == chunk) ? 1 : 2;
		int stored = (data == chunk) ? length : data.length;
		// 44 = 4+4+8+8+8+4+4+4 for the eight fields before the checksum; the checksum adds 8.
		int fixed = (crc == null) ? 44 : 52;
		ByteCodec.writeInt(header, 0, 1);
		// The length covers the fixed fields, the name and the stored bytes.
		ByteCodec.writeInt(header, 4, fixed + nameBytes.length + stored);
		ByteCodec.writeLong(header, 8, id);
		ByteCodec.writeLong(header, 16, seq++);
		ByteCodec.writeLong(header, 24, size);
		ByteCodec.writeInt(header, 32, method);
		ByteCodec.writeInt(header, 36, length);
		ByteCodec.writeInt(header, 40, nameBytes.length);
		if (crc != null) {
			// The checksum covers the stored bytes, deflated or not, not the raw chunk.
			ByteCodec.writeLong(header, 44, checksum(data, stored));
		}
		writeBytes(header, 0, fixed);
		writeBytes(nameBytes, 0, nameBytes.length);
		writeBytes(data, 0, stored);

		// An entry whose named record has no data has no further records.
		if (length > 0) {
			// A short chunk means the stream has ended, so the following read gives 0 and ends the
			// loop; a 65536-byte entry thus gets only the named record and the end record.
			while ((length = readChunk(in)) > 0) {
				// Data record: type, length, id, chunk, method, raw length, [crc].
				data = pack(length);
				method = (data == chunk) ? 1 : 2;
				stored = (data == chunk) ? length : data.length;
				// 32 = 4+4+8+8+4+4; the checksum adds 8.
				fixed = (crc == null) ? 32 : 40;
				ByteCodec.writeInt(header, 0, 2);
				ByteCodec.writeInt(header, 4, fixed + stored);
				ByteCodec.writeLong(header, 8, id);
				ByteCodec.writeLong(header, 16, seq++);
				ByteCodec.writeInt(header, 24, method);
				ByteCodec.writeInt(header, 28, length);
				if (crc != null) {
					ByteCodec.writeLong(header, 32, checksum(data, stored));
				}
				writeBytes(header, 0, fixed);
				writeBytes(data, 0, stored);
				// Counts raw bytes, so the index size is the entry's real length, not its stored
				// length.
				written += length;
			}

			// End record: type, length, id, chunk count.
			ByteCodec.writeInt(header, 0, 3);
			// seq now equals the number of chunks: a 150000-byte entry has chunks 0, 1 and 2, and
			// the end record holds 3.
			ByteCodec.writeInt(header, 4, 24);
			ByteCodec.writeLong(header, 8, id);
			ByteCodec.writeLong(header, 16, seq);
			writeBytes(header, 0, 24);
		}

		entryCount++;
		totalSize += written;

		// A full block is written only once the next entry arrives; close writes the rest.
		if (pending.size() == BLOCK_ENTRIES) {
			writeBlock();
		}
		byte[] typeBytes = (type == null) ? null : type.getBytes(charset);
		// Start and end offsets span all of this entry's records.
		pending.add(new Object[] { Long.valueOf(id), Long.valueOf(start), Long.valueOf(position),
				Long.valueOf(written), typeBytes, nameBytes });
	}

	/**
	 * Writes the last index block and the footer (last block, total size, entry count), then
	 * flushes. The stream itself stays open.
	 */
	public void close() throws IOException {
		// With no entries at all no index block is written, and the footer's last block stays -1.
		if (!pending.isEmpty()) {
			writeBlock();
		}

		// The footer's length counts its 24 bytes of data, not the 8 header bytes.
		ByteCodec.writeInt(header, 0, 5);
		ByteCodec.writeInt(header, 4, 24);
		ByteCodec.writeLong(header, 8, lastBlock);
		ByteCodec.writeLong(header, 16, totalSize);
		ByteCodec.writeLong(header, 24, entryCount);
		writeBytes(header, 0, 32);

		if (deflater != null) {
			// Frees the deflater's native memory.
			deflater.end();
		}
		out.flush();
	}

	/**
	 * Index block: type, length, previous block, entry count, then per entry id, start, end, size,
	 * type length, name length, type and name.
	 */
	private void writeBlock() throws IOException {
		// 20 = 4+4+8+4 for type, length, previous block and count; each entry adds 40 fixed bytes
		// plus its type and name.
		int length = 20;
		for (int i = 0; i < pending.size(); i++) {
			Object[] e = (Object[]) pending.get(i);
			byte[] typeBytes = (byte[]) e[4];
			length += 40 + ((typeBytes == null) ? 0 : typeBytes.length) + ((byte[]) e[5]).length;
		}

		// Blocks are chained backwards: the footer names the last block, each block the one
		// before, and the first holds -1.
		long blockOffset = position;
		ByteCodec.writeInt(header, 0, 4);
		ByteCodec.writeInt(header, 4, length);
		ByteCodec.writeLong(header, 8, lastBlock);
		ByteCodec.writeInt(header, 16, pending.size());
		writeBytes(header, 0, 20);

		for (int i = 0; i < pending.size(); i++) {
			Object[] e = (Object[]) pending.get(i);
			byte[] typeBytes = (byte[]) e[4];
			byte[] nameBytes = (byte[]) e[5];
			ByteCodec.writeLong(header, 0, ((Long) e[0]).longValue());
			ByteCodec.writeLong(header, 8, ((Long) e[1]).longValue());
			ByteCodec.writeLong(header, 16, ((Long) e[2]).longValue());
			ByteCodec.writeLong(header, 24, ((Long) e[3]).longValue());
			ByteCodec.writeInt(header, 32, (typeBytes == null) ? 0 : typeBytes.length);
			ByteCodec.writeInt(header, 36, nameBytes.length);
			writeBytes(header, 0, 40);
			if (typeBytes != null) {
				writeBytes(typeBytes, 0, typeBytes.length);
			}
			writeBytes(nameBytes, 0, nameBytes.length);
		}

		lastBlock = blockOffset;
		pending.clear();
	}

	/**
	 * Fills the chunk buffer from the stream; returns the count, less than a full chunk only at
	 * the end of the stream.
	 */
	private int readChunk(DescribedInputStream in) throws IOException {
		int count = 0;
		while (count < CHUNK_SIZE) {
			int n = in.read(chunk, count, CHUNK_SIZE - count);
			if (n == -1) {
				break;
			}
			count += n;
		}
		return count;
	}

	/**
	 * Returns the chunk itself when it is stored, or a new array holding exactly its deflated
	 * bytes.
	 */
	private byte[] pack(int length) {
		// Chunks under 16 bytes are always stored.
		if ((deflater == null) || (length < 16)) {
			return chunk;
		}

		// One deflater serves every chunk, so each chunk must start a fresh, independently
		// finished deflate stream.
		deflater.reset();
		deflater.setInput(chunk, 0, length);
		deflater.finish();
		// Starts at half the chunk plus 64 and doubles when full, so incompressible data still
		// fits; a full chunk starts at 32768 + 64 = 32832 bytes.
		byte[] buffer = new byte[length / 2 + 64];
		int used = 0;
		while (!deflater.finished()) {
			if (used == buffer.length) {
				byte[] larger = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, larger, 0, used);
				buffer = larger;
			}
			used += deflater.deflate(buffer, used, buffer.length - used);
		}

		byte[] packed = new byte[used];
		System.arraycopy(buffer, 0, packed, 0, used);
		return packed;
	}

	private long checksum(byte[] data, int length) {
		// Reset so each record's checksum covers only its own data.
		crc.reset();
		crc.update(data, 0, length);
		return crc.getValue();
	}

	private void writeBytes(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		// Every byte goes through here, so position always matches the offsets recorded in the
		// index.
		position += length;
	}
}
