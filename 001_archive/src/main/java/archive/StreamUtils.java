package archive;

import arc.exception.AbortedException;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides a number of static methods for copying data between streams,
 * using pooled buffers.
 * 
 */
public class StreamUtils {
    /** Block sizes for different pools of buffer space */
    public static int[] BLOCK_SIZES = {1048576, 524288, 262144, 131072, 65536, 16384, 8192, 4096, 1024};

    /**
     * Copies data from the {@link InputStream} to the supplied OutputStream.
     * @param source      source stream to read from
     * @param target      target stream to write to
     * @param streamBytes number of bytes to read from stream
     * @exception IOException data could not be read or written
     */
    public static void copy(InputStream source, OutputStream target, long streamBytes) throws IOException {
        // All public copy overloads go through copyWithOptions with no metadata.
        copyWithOptions(source, target, streamBytes, null, null);
    }

    /**
     * Copies all remaining data from the {@link AbstractStream} to the supplied OutputStream.
     * @param source source stream to read from
     * @param target target stream to write to
     * @exception IOException data could not be read or written
     */
    public static void copy(AbstractStream source, OutputStream target) throws IOException {
        // The length is taken from bytesRemaining at call time; a -1 there means copy until the
        // source ends.
        copyWithOptions(source, target, source.bytesRemaining(), null, null);
    }

    /**
     * Copies all remaining data from the {@link AbstractStream} to the supplied OutputStream.
     * @param source  source stream to read from
     * @param target  target stream to write to
     * @param monitor progress monitor
     * @exception IOException data could not be read or written
     */
    public static void copy(AbstractStream source, OutputStream target, CopyMonitor monitor) throws IOException {
        copyWithOptions(source, target, source.bytesRemaining(), null, monitor);
    }

    /**
     * Copies all remaining data from the {@link DescribedInputStream} to the supplied OutputStream.
     * @param source  source stream to read from
     * @param target  target stream to write to
     * @param monitor progress monitor
     * @exception IOException data could not be read or written
     */
    public static void copy(DescribedInputStream source, OutputStream target, CopyMonitor monitor) throws IOException {
        copyWithOptions(source, target, source.remaining(), null, monitor);
    }

    /**
     * Copies data from the {@link DescribedInputStream} to the supplied OutputStream.
     * @param source      source stream to read from
     * @param target      target stream to write to
     * @param streamBytes number of bytes to read from stream
     * @param monitor     progress monitor
     * @exception IOException data could not be read or written
     */
    public static void copy(DescribedInputStream source, OutputStream target, long streamBytes, CopyMonitor monitor)
            throws IOException {
        copyWithOptions(source, target, streamBytes, null, monitor);
    }

    /**
     * Copies all data from the {@link InputStream} to the supplied OutputStream
     * until the source has no more data.
     * @param source source stream to read from
     * @param target target stream to write to
     * @exception IOException data could not be read or written
     */
    public static void copy(InputStream source, OutputStream target) throws IOException {
        // -1 asks for copying until the source has no more data.
        copyWithOptions(source, target, -1, null, null);
    }

    /**
     * Copies data from the {@link AbstractStream} to the supplied OutputStream.
     * @param source      source stream to read from
     * @param target      target stream to write to
     * @param streamBytes number of bytes to read from stream
     * @exception IOException data could not be read or written
     */
    public static void copy(AbstractStream source, OutputStream target, long streamBytes) throws IOException {
        copyWithOptions(source, target, streamBytes, null, null);
    }

    /**
     * Copies data from the {@link AbstractStream} to the supplied OutputStream.
     * @param source      source stream to read from
     * @param target      target stream to write to
     * @param streamBytes number of bytes to read from stream
     * @param monitor     progress monitor
     * @exception IOException data could not be read or written
     */
    public static void copy(AbstractStream source, OutputStream target, long streamBytes, CopyMonitor monitor)
            throws IOException {
        copyWithOptions(source, target, streamBytes, null, monitor);
    }

    /**
     * Copies all of the remaining bytes in <pre>source</pre> to the
     * target file. The previous contents of <pre>target</pre> are
     * cleared.
     * @param source the abstract stream to read data from
     * @param target the target file to write to
     * @exception IOException couldn't copy data
     */
    public static void copyToFile(AbstractStream source, File target) throws IOException {
        copyToFile(source, target, source.bytesRemaining());
    }

    /**
     * Copies the specified number of bytes from <pre>source</pre> to
     * the target file. The previous contents of <pre>target</pre> are
     * cleared. On failure the file is removed.
     * @param source the abstract stream to read data from
     * @param target the target file to write to
     * @param total  the number of bytes to write
     * @exception IOException couldn't copy data
     */
    public static void copyToFile(AbstractStream source, File target, long total) throws IOException {
        copyToFileWithTotal(source, target, total);
    }

    /**
     * Copies all of the remaining bytes in <pre>source</pre> to the
     * target file. The previous contents of <pre>target</pre> are
     * cleared.
     * @param source the described input stream to read data from
     * @param target the target file to write to
     * @exception IOException couldn't copy data
     */
    public static void copyToFile(DescribedInputStream source, File target) throws IOException {
        copyToFileWithTotal(source, target, source.remaining());
    }

    /* Implements the copyToFile routines: copies total bytes to the file and removes it on failure. */
    private static void copyToFileWithTotal(InputStream source, File target, long total) throws IOException {
        // Opening the file truncates any previous contents.
        FileOutputStream fileOut = new FileOutputStream(target);
        try {
            copyWithOptions(source, fileOut, total, null, null);
        } catch (Throwable exc) {
            // Close first so that the partly written file can be removed.
            fileOut.close();
            // Clearing the reference keeps the finally block from closing the file a second time.
            fileOut = null;
            FileUtils.deleteFile(target);
            // The original failure is kept as the cause.
            throw new IOException("Copying input stream to file: " + target, exc);
        } finally {
            if (fileOut != null) {
                fileOut.close();
            }
        }
    }

    /* Implements the copy routines shared by the InputStream versions. */
    private static void copyWithOptions
            (InputStream source, OutputStream target, long streamBytes, ResultMeta meta, CopyMonitor monitor)
                    throws IOException {
        // A zero-length request returns before any producer or consumer hook is called.
        if (streamBytes == 0) {
            return;
        }
        // A producing source or a consuming target may copy the data itself.
        if (source instanceof StreamProducer) {
            ((StreamProducer) source).produce(target);
            return;
        }
        if (target instanceof StreamConsumer) {
            ((StreamConsumer) target).consume(source);
            return;
        }
        long blockSize = defaultBlockSize;
        long maxBlockSize;
        long minBlockSize;
        long maxTime;
        // Result metadata, if given, supplies the block sizes.
        if (meta != null) {
            // maxTime is computed but never used after this branch.
            if (meta.closed) {
                if (meta.hasExpiry()) {
                    maxTime = meta.expiry;
                }
            } else {
                maxTime = -1;
            }
            // The metadata fields are used as block sizes as they stand.
            maxBlockSize = meta.retries;
            minBlockSize = meta.lastModified;
        } else {
            maxTime = -1;
            // Without metadata, an unknown-length copy starts from 512 bytes; the Long.MAX_VALUE
            // cap is then ignored by acquireBuffer.
            maxBlockSize = 512;
            minBlockSize = Long.MAX_VALUE;
        }
        copyLoop(source, target, streamBytes, maxBlockSize, minBlockSize, monitor);
    }

    /* Copies data from source to target, either exactly streamBytes bytes or,
       when streamBytes is -1, until the source has no more data. */
    private static void copyLoop
            (InputStream source, OutputStream target, long streamBytes, long maxBlockSize, long minBlockSize,
             CopyMonitor monitor)
            throws IOException {
        // The buffer size is chosen from streamBytes, or from maxBlockSize when
        // no length is given, capped by minBlockSize.
        boolean specificSize;
        long initialSize;
        if (streamBytes == -1) {
            specificSize = false;
            initialSize = maxBlockSize;
        } else {
            specificSize = true;
            initialSize = streamBytes;
        }

        // We get a chunk from the pool and return it there
        // immediately after use.
        byte[] chunk = acquireBuffer(initialSize, minBlockSize);
        try {
            if (specificSize) {
                // A length has been given, so we read blocks until all bytes
                // have been read; an early end of the source is an error.
                int blockLength;
                // The number of bytes we may read before asking the monitor
                // whether to abort.
                long maxCycleBytes = (monitor == null) ? Long.MAX_VALUE : monitor.getChunkLimit();
                // The number of bytes read since the monitor was last asked.
                long monitorBytes = 0;
                while (streamBytes > 0) {
                    // Each block is at most the buffer size, e.g. 300000 bytes left with a 262144
                    // buffer reads 262144 first.
                    blockLength = (streamBytes > chunk.length) ? chunk.length : (int) streamBytes;
                    do {
                        // The monitor is only asked once at least the chunk limit has been read
                        // since it was last asked.
                        if (monitor != null && monitorBytes >= maxCycleBytes) {
                            if (monitor.shouldAbort()) {
                                throw new AbortedException();
                            }
                            monitorBytes = 0;
                        }
                        // Read a block of at most blockLength and copy its data to the output.
                        int readBytes = source.read(chunk, 0, blockLength);
                        // With a known length, a short source is an error; zero counts as end too.
                        if (readBytes <= 0) {
                            throw new EOFException();
                        }
                        target.write(chunk, 0, readBytes);
                        blockLength -= readBytes;
                        streamBytes -= readBytes;
                        monitorBytes += readBytes;
                    } while (blockLength > 0);
                }
            } else {
                // No length has been given, so we copy block after block until
                // the source has no more data.
                int blockLength;
                long dataBytes = 0;
                long maxCycleBytes = (monitor == null) ? Long.MAX_VALUE : monitor.getChunkLimit();
                long monitorBytes = 0;
                while (true) {
                    long lastBytes = dataBytes;
                    blockLength = chunk.length;
                    while (blockLength > 0) {
                        if (monitor != null && monitorBytes >= maxCycleBytes) {
                            if (monitor.shouldAbort()) {
                                throw new AbortedException();
                            }
                            monitorBytes = 0;
                        }
                        int readBytes = source.read(chunk, 0, blockLength);
                        if (readBytes > 0) {
                            target.write(chunk, 0, readBytes);
                            blockLength -= readBytes;
                            dataBytes += readBytes;
                            monitorBytes += readBytes;
                        } else if (source.available() == 0) {
                            // This indicates that we've read all the data.
                            return;
                        } else if (dataBytes != lastBytes) {
                            // Some data was read in this block; stop here.
                            return;
                        } else {
                            throw new EOFException();
                        }
                    }
                }
            }
        } catch (AbortedException alx) {
            throw alx;
        } catch (Throwable exc) {
            throw new IOException(exc);
        } finally {
            // The buffer always returns to its pool, even on failure.
            releaseBuffer(chunk);
        }
    }

    /* Takes a buffer from the pool of the first block size that is not
       larger than "startWith". */
    private static synchronized byte[] acquireBuffer(long startWith, long maxTime) {
        // If the start size is greater than maximum, then we reduce it down.
        if (maxTime > 0 && startWith > maxTime) {
            startWith = maxTime;
        }
        int poolIndex = 0;
        // Picks the largest pool size not above the request, e.g. 300000 picks 262144; under 1024
        // it falls back to 1024.
        while (poolIndex < BLOCK_SIZES.length && startWith < BLOCK_SIZES[poolIndex]) {
            // BLOCK_SIZES is in descending order, so we skip the sizes
            // larger than startWith.
            poolIndex++;
        }
        if (poolIndex == BLOCK_SIZES.length) {
            // No pool found that matched the start with, so pick the last pool on the
            // list.
            poolIndex = BLOCK_SIZES.length - 1;
        }
        int blockSize = BLOCK_SIZES[poolIndex];
        List pool = pools[poolIndex];
        if (pool == null) {
            pool = new LinkedList();
            pools[poolIndex] = pool;
        }
        // A buffer is only allocated when its pool is empty; buffers are reused and not cleared.
        if (pool.size() == 0) {
            pool.add(new byte[blockSize]);
        }
        return (byte[]) pool.remove(0);
    }

    /* Returns the buffer to the pool of its size. */
    private static synchronized void releaseBuffer(byte[] buf) {
        // Get the size of the buffer we have in use, find the pool that it matches
        // and return it to that pool.
        int poolIndex = 0;
        // Only buffers from acquireBuffer may come back here; any other length runs past the pool
        // array.
        while (poolIndex < BLOCK_SIZES.length && buf.length != BLOCK_SIZES[poolIndex]) {
            poolIndex++;
        }
        pools[poolIndex].add(buf);
    }

    /** Default block size */
    private static volatile long defaultBlockSize = 128 * 1024;

    /** Pools of buffers */
    private static List[] pools = new List[BLOCK_SIZES.length];

}
