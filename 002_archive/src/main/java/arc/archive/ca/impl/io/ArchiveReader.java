/*
 * Parses a chunked archive stream: an optional 12-byte magic and version header, an info block,
 * then typed chunks that split each entry's data into first, middle and last pieces. read()
 * returns one chunk at a time as a WriteRequest, and currentEntry tracks the entry in progress so
 * chunks for any other entry are rejected. Chunk data can be read into the request, skipped and
 * passed to the sink, or left for the next read through pendingSkip. On random-access streams,
 * readChunkIndex rebuilds a table of contents by following links backward from a 32-byte trailer.
 * A Lock serializes read, submit and seek; readAsync takes it and readRest releases it in its
 * finally block.
 */
package arc.archive.ca.impl.io;

import archive.ArchiveItem2;
import archive.SimpleMimeType;
import archive.ChunkBlock;
import archive.ChunkIndex;
import archive.ChunkRef;
import archive.DescribedInputStream;
import archive.ReadCallback;
import archive.ReadMode;
import archive.ReadTask;
import archive.ReaderLoop;
import archive.Sink;
import archive.WriteRequest;
import arc.lock.Lock;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;

import static archive.ByteCodec.readBool;
import static archive.ByteCodec.readInt;
import static archive.ByteCodec.readLong;

public class ArchiveReader {

    private DescribedInputStream in;

    private Sink sink;

    /**
     * The constructor's offset only decides whether open reads the magic header, and readHeader
     * later overwrites it with the magic value it reads.
     */
    private long offset, dataLength;

    private int version;

    /**
     * Non-null only when the info block enables checksums; its presence also widens first and
     * middle chunk headers by 8 bytes.
     */
    private CRC32 crc;

    private String name;

    /**
     * Shared scratch buffer sized for the largest fixed header, a first chunk with CRC (36 + 8
     * bytes), and reused by every header read.
     */
    private byte[] header;

    /**
     * Entry whose first chunk has been read but not its last; null between entries.
     */
    private ArchiveItem2 currentEntry;

    /**
     * Idle worker loops kept for reuse by execute; created lazily in addLoop.
     */
    private Stack readerLoops;

    private ChunkIndex chunkIndex;

    private Lock lock;

    /**
     * Data bytes left in the stream by a NOTHING-mode read; readChunk skips them first so it
     * starts at a chunk boundary.
     */
    private long pendingSkip;

    private boolean verifyCrc, hasIndex;

    /**
     * Set only in open, so open must run before any method that decodes names.
     */
    private Charset charset;

    public ArchiveReader(DescribedInputStream in) {
        this(in, 0, 0);
    }

    /**
     * A non-zero offset makes open skip the magic header and start directly with the info block.
     */
    public ArchiveReader(DescribedInputStream in, long offset, int version) {
        this.in = in;
        this.offset = offset;
        this.version = version;
        this.dataLength = 0;
        this.crc = null;
        this.name = null;
        this.header = new byte[44];
        this.currentEntry = null;
        this.readerLoops = null;
        this.chunkIndex = null;
        this.lock = new Lock();
        this.pendingSkip = 0;
        this.verifyCrc = true;
        this.hasIndex = true;
        this.charset = null;
    }

    public void setSink(Sink sink) {
        this.sink = sink;
    }

    public void open() {
        this.charset = Charset.forName("UTF8");
        if (offset == 0) {
            readInfo(true);
        } else {
            readInfo(false);
        }
    }

    public void stopLoops() {
        if (readerLoops != null) {
            for (Iterator it = readerLoops.iterator(); it.hasNext(); ) {
                ReaderLoop loop = (ReaderLoop) it.next();
                loop.stop();
            }
            readerLoops.clear();
        }
    }

    /**
     * Returns the cached index if one exists; returns null when indexing is off, the stream is not
     * random-access, the trailer cannot be read or no TOC blocks are found.
     */
    public ChunkIndex readChunkIndex() {
        try {
            if (!hasIndex) {
                return null;
            }
            if (chunkIndex != null) return chunkIndex;
            if (!in.isRandomAccess()) {
                return null;
            }
            long pos = in.position2(); //move to end of file and look for the index
            try {
                // Trailer layout: type int at 0, offset of the last TOC block at 8, end at 16, and
                // a length at 24 that becomes the index position.
                in.seek(in.totalLength() - 32);
                List chunks = new ArrayList();
                byte[] tail = new byte[32];
                if (!readFully(tail, 32)) {
                    return null;
                }
                int type = readInt(tail, 0);
                long offset = readLong(tail, 8);
                long end = readLong(tail, 16);
                long llength = readLong(tail, 24);
                if (type != 5) {
                    throw new Exception("Unexpected Chunk Type. Expected LAST_TOC_ENTRY, found " + type);
                }

                byte[] header = new byte[20];
                // Each TOC block header is 20 bytes: type at 0, offset of the previous block at 8,
                // count at 16; an offset of 0 ends the chain. Example: trailer points to 5000,
                // that block points to 1200, which points to 0, giving [5000, 1200], reversed to
                // file order [1200, 5000].
                while (offset > 0) {
                    in.seek(offset);
                    if (readFully(header, 20)) {
                        long cpos = offset;
                        type = readInt(header, 0);
                        offset = readLong(header, 8);
                        int count = readInt(header, 16);
                        if (type != 4) {
                            throw new Exception("Unexpected Chunk Type. Expected TOC_ENTRY, found " + type);
                        }
                        ChunkBlock current = new ChunkBlock(this, cpos, count);
                        chunks.add(current);
                    } else {
                        return null;
                    }
                }
                if (chunks.size() > 0) {
                    Collections.reverse(chunks);
                    chunkIndex = new ChunkIndex(chunks);
                    chunkIndex.setTotalLength(end);
                    chunkIndex.setPosition(llength);
                }
                return chunkIndex;
            } finally {
                // Restores the prior position even on failure, so sequential chunk reading resumes
                // where it stopped.
                in.seek(pos);
            }
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * The first 8 bytes at the offset are consumed as a chunk type and length pair, the same form
     * that readChunk reads.
     */
    public List readEntries(long offset) {
        try {
            in.seek(offset);
            if (!readFully(header, 8)) {
                throw new Exception("Unexpected end of stream: " + offset);
            }
            return readEntryList();
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * After a 12-byte header whose count sits at byte 8, each entry is a 40-byte record (id,
     * offset, end and length longs; description length at 32; name length at 36), followed by
     * description bytes and then name bytes. Returns null if the stream ends cleanly before a
     * record.
     */
    private List readEntryList() {
        try {
            if (!readFully(header, 12)) {
                throw new Exception("Unexpected end of stream");
            }
            int count = readInt(header, 8);
            if (count < 0) {
                throw new Exception("Invalid entry count: " + count);
            }
            ChunkRef current;
            List chunks = new ArrayList();
            final byte[] buffer = header;
            for (int i = 0; i < count; i++) {
                if (!readFully(buffer, 40)) {
                    return null;
                }
                long id = readLong(buffer, 0);
                long offset = readLong(buffer, 8);
                long end = readLong(buffer, 16);
                long length = readLong(buffer, 24);
                int nameLength = readInt(buffer, 36);
                int descLength = readInt(buffer, 32);
                // A zero description length means the entry gets no MIME type.
                final byte[] descBytes = (descLength == 0) ? null : allocate(descLength);

                if ((descBytes != null) && (!readFully(descBytes, descLength))) return null;
                final byte[] nameBytes = allocate(nameLength);
                if (!readFully(nameBytes, nameLength)) {
                    return null;
                }
                SimpleMimeType type = null;
                if (descBytes != null) {
                    type = new SimpleMimeType(new String(descBytes, charset));
                }
                ArchiveItem2 entry = new ArchiveItem2(id, type, new String(nameBytes, charset), length);
                current = new ChunkRef(entry, offset, end, length);
                chunks.add(current);
            }
            return chunks;
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    public WriteRequest read(ReadMode mode) {
        lock.lock();
        try {
            WriteRequest request = readChunk(mode);
            return request;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each chunk starts with a type int and a total length that includes these 8 bytes, so length
     * - 8 is passed on. Example: a first chunk of length 100 gives readFirstChunk 92. TOC blocks
     * (type 4) are skipped and reading recurses; a trailer (type 5) or a clean end returns null.
     */
    private WriteRequest readChunk(ReadMode mode) {
        try {
            int llength = 0;
            if (pendingSkip > 0) {
                skipBytes(pendingSkip);
                pendingSkip = 0;
            }
            if (readFully(header, 8)) {
                int type = readInt(header, 0);
                llength = readInt(header, 4);

                switch (type) {
                    case 1:
                        return readFirstChunk(llength - 8, mode);
                    case 2:
                        return readMiddleChunk(llength - 8, mode);
                    case 3:
                        return readLastChunk();
                    case 4:
                        skipBytes(llength - 8);
                        return readChunk(mode);
                    case 5:
                        return null;
                    default:
                        throw new Exception("Invalid chunk type found: " + type);
                }
            } else {
                return null;
            }
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * Reads exactly getLength() bytes and stores them at the request's offset; a zero-length
     * request reads nothing.
     */
    public void readData(WriteRequest request) {
        if (request.getLength() == 0) {
            pendingSkip = 0;
            return;
        }
        byte[] data = allocate(request.getLength());
        if (!readFully(data, request.getLength())) {
            throw sneakyThrow(new IOException("Unexpected end of stream"));
        }
        request.putData(request.getOffset(), data, request.getLength());
        pendingSkip = 0;
    }

    /**
     * Skips the chunk's data instead of reading it, so the sink receives the request without its
     * bytes.
     */
    public void write(WriteRequest request, boolean processing) throws IOException, DataFormatException {
        skipBytes(request.getLength());
        pendingSkip = 0;
        if (processing) {
            sink.accept(request);
        }
    }

    /**
     * skip may return 0 without reaching the end, so a one-byte read is used to move forward or
     * detect the end; yielding between attempts gives other threads a turn while data arrives.
     */
    private void skipBytes(long amount) throws IOException {
        long remaining = amount;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                skipped = in.read(new byte[1], 0, 1);
                if (skipped == -1) {
                    throw new IOException("Unexpected end of stream");
                }
            }
            remaining -= skipped;
            if (remaining > 0) {
                Thread.yield();
            }
        }
    }

    public void submit(WriteRequest request) throws DataFormatException {
        lock.lock();
        try {
            sink.accept(request);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock is deliberately left held here; readRest unlocks it once the rest of the entry has
     * been read.
     */
    public void readAsync(WriteRequest request, ReadCallback callback) {
        lock.lock();
        execute(new ReadTask(this, request, callback));
    }

    /**
     * Reads this request's data unless hasCrc reports true, then passes it and each following
     * chunk, read in READ mode, to the sink until a final chunk or the end of the stream.
     */
    private void readRest(WriteRequest request) throws DataFormatException {
        try {
            if (!request.hasCrc()) {
                readData(request);
            }
            sink.accept(request);
            while ((request = readChunk(ReadMode.READ)) != null) {
                sink.accept(request);
                if (request.isFinal()) {
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Fixed part is 36 bytes (id, offset and length longs; method, flags and name length ints),
     * plus an 8-byte CRC when enabled, followed by the name. Example: chunk length 150 without CRC
     * and a 10-byte name give 142 - 36 - 10 = 96 data bytes.
     */
    private WriteRequest readFirstChunk(int llength, ReadMode mode) {
        try {
            if (crc == null) {
                readFully(header, 36);
            } else {
                readFully(header, 44);
            }
            long id = readLong(header, 0);
            long offset = readLong(header, 8);
            long length = readLong(header, 16);
            int pos = 24;
            int methodId = readInt(header, pos);
            pos += 4;
            int flags = readInt(header, pos);
            pos += 4;
            int nameLength = readInt(header, pos);
            pos += 4;
            long crc2 = 0;
            if (crc != null) {
                crc2 = readLong(header, pos);
                pos += 8;
            }
            // A new first chunk while an entry is still open breaks the chunk order.
            if (currentEntry != null) {
                throw new Exception("Unexpected chunk - expected start of entry - still have entry [" + currentEntry.getId() + "]: found: entry=" + id + ", chunk=" + offset);
            }
            final byte[] nameBytes = allocate(nameLength);
            readFully(nameBytes, nameLength);

            String name = new String(nameBytes, charset);
            llength = ((crc == null) ? (llength - 36) : llength - 44) - nameLength;

            ArchiveItem2 entry = new ArchiveItem2(id, null, name, length);
            WriteRequest request = new WriteRequest(entry, offset);
            request.setHeader(methodId, llength);
            request.setFlags(flags);
            // The entry is opened and its data handled and verified only when the chunk carries
            // data.
            if (llength > 0) {
                currentEntry = entry;
                // READ loads the data, SKIP skips it and sends the request to the sink, and
                // NOTHING defers the skip to the next readChunk.
                switch (mode) {
                    case READ:
                        readData(request);
                        break;
                    case SKIP:
                        write(request, true);
                        break;
                    case NOTHING:
                        pendingSkip = request.getLength();
                        break;
                }
                verify(request, crc2);
            }
            return request;
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * Fixed part is 24 bytes (id and offset longs; method and flags ints), plus 8 for the CRC, and
     * the chunk must belong to currentEntry.
     */
    private WriteRequest readMiddleChunk(int llength, ReadMode mode) throws ArchiveReader.CRCError, IOException, DataFormatException {
        if (crc == null) {
            readFully(header, 24);
        } else {
            readFully(header, 32);
        }
        long id = readLong(header, 0);
        long offset = readLong(header, 8);
        int pos = 16;
        int methodId = readInt(header, pos);
        pos += 4;
        int flags = readInt(header, pos);
        pos += 4;
        long crc2 = 0;
        if (crc != null) {
            crc2 = readLong(header, pos);
            pos += 8;
        }
        if (currentEntry == null) {
            throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found middle chunk for: [" + id + "," + offset + "]");
        }
        if (id != currentEntry.getId()) {
            throw new AssertionError("Unexpected chunk for entry (id=" + currentEntry.getId() + "): found: entry=" + id + ", chunk=" + offset);
        }
        llength = (crc == null) ? llength - 24 : llength - 32;
        WriteRequest request = new WriteRequest(currentEntry, offset);
        request.setHeader(methodId, llength);
        request.setFlags(flags);
        switch (mode) {
            case READ:
                readData(request);
                break;
            case SKIP:
                write(request, true);
                break;
            case NOTHING:
                pendingSkip = request.getLength();
                break;
        }
        verify(request, crc2);
        return request;
    }

    /**
     * When checking applies, the CRC is recomputed and compared with the stored one; otherwise the
     * stored CRC is attached to the request. Without archive checksums nothing happens.
     */
    private void verify(WriteRequest request, long crc2) throws ArchiveReader.CRCError {
        if (crc != null) {
            if (verifyCrc && (request.hasCrc())) {
                // One CRC32 instance is shared by all chunks, so it must be cleared before each
                // one.
                crc.reset();
                if (request.updateCrc(crc) != crc2) {
                    throw new ArchiveReader.CRCError();
                }
            } else {
                request.setCrc(crc2);
            }
        }
    }

    /**
     * Carries only the id and offset; clearing currentEntry makes the next data chunk have to be a
     * first chunk.
     */
    private WriteRequest readLastChunk() {
        readFully(header, 16);
        long id = readLong(header, 0);
        long offset = readLong(header, 8);
        if (currentEntry == null) {
            throw new AssertionError("Unexpected chunk: exptected to find first chunk, but found last chunk for: [" + id + "," + offset + "]");
        }
        if (id != currentEntry.getId()) {
            throw new AssertionError("Unexpected chunk for entry (id=" + currentEntry.getId() + "): found: entry=" + id + ", chunk=" + offset);
        }
        WriteRequest request = new WriteRequest(currentEntry, offset);
        request.setLast(true);
        currentEntry = null;
        return request;
    }

    /**
     * The first 8 bytes must equal the fixed magic value, and the next 4 give the version.
     */
    private void readHeader() {
        try {
            final byte[] magicBytes = new byte[12];
            readFully(magicBytes, 12);
            offset = readLong(magicBytes, 0);
            if (offset != 132623518077183L) {
                throw new Exception("Not an archive");
            }
            version = readInt(magicBytes, 8);
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * Info block is 13 bytes: data length long at 0, CRC flag byte at 8, name length int at 9; a
     * zero name length leaves the name null.
     */
    private void readInfo(boolean readHeader) {
        if (readHeader) {
            readHeader();
        }
        final byte[] infoBytes = new byte[13];
        readFully(infoBytes, 13);
        dataLength = readLong(infoBytes, 0);
        boolean hasCrc = readBool(infoBytes, 8);
        if (hasCrc) {
            crc = new CRC32();
        } else {
            crc = null;
        }
        int length = readInt(infoBytes, 9);
        if (length == 0) {
            name = null;
        } else {
            final byte[] nameBytes = allocate(length);
            readFully(nameBytes, length);
            name = new String(nameBytes, charset);
        }
    }

    /**
     * Rejects negative lengths and, on random-access streams, lengths beyond the remaining bytes
     * before any allocation, so a corrupt length cannot request a huge array.
     */
    private byte[] allocate(long length) {
        try {
            if (length < 0) {
                throw new Exception("Invalid length: " + length);
            }
            if (in.isRandomAccess() && length > in.totalLength() - in.position2()) {
                throw new Exception("Length exceeds remaining data: " + length);
            }
            return new byte[(int) length];
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * Returns false only when the stream ends before any byte is read; an end partway through a
     * read throws instead. It synchronizes on this object, separately from lock.
     */
    private synchronized boolean readFully(byte[] data, int length) {
        try {
            int count = 0;
            int now;
            while (length > 0) {
                now = in.read(data, count, length);
                if (now == -1) {
                    if (count == 0) {
                        return false;
                    }
                    throw new Exception("Unexpected end of stream");
                }
                count += now;
                length -= now;
            }
            return true;
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * Starts a new "Archive Reader" thread when no idle loop is pooled; otherwise it pops an idle
     * loop and hands it the task.
     */
    private synchronized void execute(Runnable task) {
        if ((readerLoops == null) || (readerLoops.isEmpty())) {
            ReaderLoop loop = new ReaderLoop(this, task);
            Thread th = new Thread(loop, "Archive Reader");
            th.start();
        } else {
            ReaderLoop loop = (ReaderLoop) readerLoops.pop();
            loop.setTask(task);
        }
    }

    public synchronized void addLoop(ReaderLoop l) {
        if (readerLoops == null) {
            readerLoops = new Stack();
        }
        readerLoops.add(l);
    }

    /**
     * Pending skips and the open entry are dropped because they describe the old position; reading
     * resumes expecting a first chunk.
     */
    public void seek(long offset) throws IOException {
        lock.lock();
        try {
            in.seek(offset);
            pendingSkip = 0;
            currentEntry = null;
        } finally {
            lock.unlock();
        }
    }

    // Reads the given chunk and the rest of its entry, then releases the read lock.
    public static void continueRead(ArchiveReader reader, WriteRequest request) throws DataFormatException {
        reader.readRest(request);
    }

    // Thrown when a chunk's data does not match the checksum stored with it.
    public static class CRCError extends Exception {
        public CRCError() {
            super("CRC check failed");
        }
    }

    /**
     * Rethrows any exception unchecked through erasure, as in ArchiveRegistry.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
