package archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Writes frames out to an archive file.
 */
public class ArchiveWriter2 implements ItemSink {
	private static final long MAGIC_NUMBER = 132623518077183L;
	private static final long FORMAT_VERSION = 3;
	
	private static final int HEADER_FRAME_TYPE = 1;
	private static final int META_FRAME_TYPE = 2;
	private static final int END_FRAME_TYPE = 3;
	private static final int INDEX_FRAME_TYPE = 4;
	private static final int BLOB_FRAME_TYPE = 5;
	
	//output goes here
	private OutputStream out;
	
	private long bytesWritten;
	
	private long frameOffset;
	
	private long lastSize;
	
	private byte[] header;
	
	//manages and writes the block index as it is collected
	private BlockIndex index;
	
	private CRC32 crc;
	
	private String archiveName;
	
	//this synchronizes input with the writer thread
	private List queue;
	private boolean closing;
	private Throwable error;
	private boolean running;
	
	private Charset charset;
	private int queueLimit;
	
	private long frameCount;
	private long totalBytes;


	public ArchiveWriter2(OutputStream out, boolean isChecked) {
		
		this.out = out;
		this.bytesWritten = 0;
		this.frameOffset = 0;
		
		// 52 bytes fits the largest fixed header, a data frame with a checksum (44 + 8). Other
		// frame headers reuse the same array.
		header = new byte[52];
		
		//index blocks hold up to 1000 entries
		index = new BlockIndex(this, 1000);
		
		// A null crc means the archive is unchecked: frame headers are 8 bytes shorter and carry
		// no checksum.
		crc = (isChecked) ? new CRC32() : null;
		
		this.archiveName = null;
		
		//Setup for reading queue
		queue = new LinkedList();
		closing = false;
		error = null;
		running = false;
		
		charset = null;
		// accept blocks producers once 20 items are queued.
		queueLimit = 20;
		
		frameCount = 0;
		totalBytes = 0;
	}
	
	public void setArchiveName(String name) {
		archiveName = name;
	}
	
	/**
	 * Writes the archive header and starts the writer thread.
	 * @throws IOException 
	 */
	public void start3()
			throws IOException{
		// Set before the header and before the writer thread starts, since both encode names with
		// it.
		charset = Charset.forName("UTF8");
		
		writeHeader(archiveName);
		
		//start the thread that will write queued frames to the outputstream
		running = true;
		// Started only after the header is written, so archive header bytes always come first in
		// the output.
		new Thread(new WriterThread(this), "Archive Writer").start();
	}

	
	
	/**
	 * Writes the initial bytes of the header.
	 *
	 */
	private void writeHeader(String name) throws IOException {
		int p = 0; //position in header array to write into
		
		//position 0 has magic number
		p = ByteCodec.writeLong(header, p, MAGIC_NUMBER);
		
		//8-11 have initial value of version number
		p = ByteCodec.writeInt(header, p, FORMAT_VERSION);
		
		//12-19 have archive creation time
		p = ByteCodec.writeLong(header, p, Clocks.currentMillis());

		//write whether or not crc checking is on
		p = ByteCodec.writeBoolean(header, p, crc != null);
		
		//always use utf8 for output
		byte[] nameBytes = (name == null) 
			? null : name.getBytes(charset);
			
		// A null name is written as length 0 with no bytes following.
		if(nameBytes == null) {
			p = ByteCodec.writeInt(header, p, 0);
		} else {
			//after spot for length we need to write string
			p = ByteCodec.writeInt(header, p, nameBytes.length);
		}
		
		
		//write out what we have
		writeBytes(header, 0, p);

		//write out the bytes, if we have any
		if(nameBytes != null) {
			//write raw utf8 bytes
			writeBytes(nameBytes, 0, nameBytes.length);
		}
	}
	
	
	/**
	 * Blocks while the queue is full, ignoring interrupts. After the writer fails, each call
	 * rethrows the stored error instead of queueing.
	 */
	synchronized public void accept(WriteRequest item) {
		if(error != null) {
			//we are in failed state so we will not continue
			throw rethrow(error);
		}
		
		//wait until there is room
		while(queue.size() >= queueLimit) {
			try {
				wait();
			} catch (Throwable t) {
				//just note interrupt and keep waiting
			}
			
			//need to bail out if we fail due to write error
			if(error != null) {
				throw rethrow(error);
			}
		}
		
		//buffer now has room for more
		queue.add(item);
		// The writer waits only on an empty queue, so a wake-up is needed only when the first item
		// arrives.
		if(queue.size() == 1) {
			notify();
		}
	}

	/**
	 * Flush index and drain all items from queue
	 */
	public void finish() {
		//note that no new items can be added, then wait for writer to finish
		waitForDrain();
		
		if(error != null) {
			//at least one write went bad and we need to fail if anyone is waiting
			throw rethrow(error);
		}
		
		//write out index footer
		try {
			// totalBytes is the sum of packed lengths of data and meta frames, not the output
			// offset.
			index.finish(totalBytes, frameCount);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Data frame header without a checksum: type 4, length 4, id 8, seq 8, timestamp 8, raw 4,
	 * packed 4, name length 4 = 44 bytes. Example with a checksum, a 5-byte name and size 100:
	 * frameLength = 52 + 5 + 100 = 157.
	 */
	private void writeDataFrame(WriteRequest item) throws IOException {
		frameCount++;
		totalBytes += item.getPackedLength();
		// lastSize starts at this frame's packed length, and meta frames add to it. The index size
		// covers the data frame and every meta frame that follows.
		lastSize = item.getPackedLength();
		
		//encode the entry name with the archive charset
		byte[] nameBytes = item.getEntry().getName().getBytes(charset);
		
		//frame size is everything from after frame size to checksum
		int frameLength = (crc == null ? 44 : 52) + nameBytes.length + item.getSize();
		
		//prepare the raw header
		ByteCodec.writeInt(header, 0, HEADER_FRAME_TYPE);
		ByteCodec.writeInt(header, 4, frameLength);
		ByteCodec.writeLong(header, 8, item.getEntry().getId());
		ByteCodec.writeLong(header, 16, item.getSeq());
		ByteCodec.writeLong(header, 24, item.getEntry().getTimestamp());
		ByteCodec.writeInt(header, 32, item.getRawLength());
		ByteCodec.writeInt(header, 36, item.getPackedLength());
		
		//encode length of filename
		ByteCodec.writeInt(header, 40, nameBytes.length);
		
		//if crc computation is needed, it gets computed here
		if(crc != null) {
			crc.reset();
			long checksum = item.checksum(crc);
			ByteCodec.writeLong(header, 44, checksum);
		}
		
		//keep track of where frame started (before writing header)
		frameOffset = bytesWritten;
		
		//write the header part of the frame
		if(crc == null) {
			writeBytes(header, 0, 44);
		} else {
			writeBytes(header, 0, 52);
		}
		
		//write filename
		writeBytes(nameBytes, 0, nameBytes.length);
		
		//write out chunked data, if we have it
		if(item.hasChunks()) {
			writeChunks(item.getChunks(), item.getSize());
		} else {
			//without chunks the frame is complete, so index it now
			index.addEntry(item.getEntry(), 
					frameOffset, bytesWritten, lastSize);
		}
	}
	
	/**
	 * Meta header: type, length, id, seq, raw, packed = 32 bytes, or 40 with a checksum.
	 * frameOffset is untouched, so the entry's index start stays at its data frame.
	 */
	private void writeMetaFrame(WriteRequest item) throws IOException {
		totalBytes += item.getPackedLength();
		lastSize += item.getPackedLength();
		//frame size is everything from after frame size to checksum
		int frameLength = (crc == null ? 32 : 40) + item.getSize();
		
		//prepare the raw header
		ByteCodec.writeInt(header, 0, META_FRAME_TYPE);
		ByteCodec.writeInt(header, 4, frameLength);
		ByteCodec.writeLong(header, 8, item.getEntry().getId());
		ByteCodec.writeLong(header, 16, item.getSeq());
		ByteCodec.writeInt(header, 24, item.getRawLength());
		ByteCodec.writeInt(header, 28, item.getPackedLength());
		
		//if crc computation is needed, it gets computed here
		if(crc != null) {
			crc.reset();
			long checksum = item.checksum(crc);
			ByteCodec.writeLong(header, 32, checksum);
		}
		
		//write the header part of the frame
		if(crc == null) {
			writeBytes(header, 0, 32);
		} else {
			writeBytes(header, 0, 40);
		}
		
		//write out chunked data
		writeChunks(item.getChunks(), item.getSize());
	}
	
	/**
	 * Writes the end frame of an entry and adds the entry's block to the index.
	 * @param item
	 * @throws IOException
	 */
	private void writeEndFrame(WriteRequest item) throws IOException {
		// Type, length, id and seq make 24 bytes. The index entry spans from the data frame's
		// start to just past this end frame.
		int frameLength = 24; //always same size
		
		//fill in the header fields
		ByteCodec.writeInt(header, 0, END_FRAME_TYPE);
		ByteCodec.writeInt(header, 4, frameLength);
		ByteCodec.writeLong(header, 8, item.getEntry().getId());
		ByteCodec.writeLong(header, 16, item.getSeq());

		//there is no data for this item so just write the header
		writeBytes(header, 0, 24);
		
		//add info for this entry to a temporary unsorted index
		index.addEntry(item.getEntry(), 
				frameOffset, bytesWritten, lastSize);
	}
	
	
	/**
	 * Write the header of an index frame.
	 * @param entryCount
	 * @param indexLength
	 * @param parentIndex position of the prior index frame
	 * @return position of this index frame
	 * @throws IOException 
	 */
	protected long writeIndexHeader(int entryCount, int indexLength, long parentIndex) 
		throws IOException
	{
		// Returned so the next index header and the footer can point back here.
		long position = bytesWritten;
		
		//write frame type and other header info into header array
		ByteCodec.writeInt(header, 0, INDEX_FRAME_TYPE);
		// Unlike a blob frame, this length includes the 20-byte header.
		ByteCodec.writeInt(header, 4, indexLength + 20); //frame length
		ByteCodec.writeLong(header, 8, parentIndex);
		ByteCodec.writeInt(header, 16, entryCount);
		
		//write just the header part of this frame
		writeBytes(header, 0, 20);

		return position;
	}
	
	/**
	 * Write a blob frame holding the given bytes. Returns the position
	 * of the blob frame.
	 * @param buffer
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	protected long writeBlob(byte[] buffer, int offset, int length) throws IOException {
		long position = bytesWritten;
		
		ByteCodec.writeInt(header, 0, BLOB_FRAME_TYPE);
		// The length field counts the payload only, not the 8 header bytes.
		ByteCodec.writeInt(header, 4, length);
		
		writeBytes(header, 0, 8); //for the fixed-size items plus length
		//next, we dump out the rest of the data from input buffer
		writeBytes(buffer, offset, length);
		
		return position;
	}
	
	/**
	 * Writes at most chunksLength bytes in total, so the last chunk may be cut short. Example:
	 * chunks of 16 and 16 with length 20 write 16 and then 4.
	 */
	protected void writeChunks(List chunks, int chunksLength) throws IOException {
		int lenRemaining = chunksLength;
		for(Iterator xChunk = chunks.iterator(); xChunk.hasNext();) {
			byte[] chunk = (byte[]) xChunk.next();
			
			int count = lenRemaining; //number of bytes to write in chunk
			if(count > chunk.length) {
				count = chunk.length;
			}
			
			writeBytes(chunk, 0, count);

			lenRemaining -= count; //length left to write
		}
	}
	
	/**
	 * Writes out all the items in a byte array, updates bytesWritten
	 */
	protected void writeBytes(byte[] buffer, int offset, int length) throws IOException {
		// bytesWritten counts only bytes passed through here. Frame positions are offsets from the
		// first such byte.
		out.write(buffer, offset, length);
		
		//keep track of how much we have written out (abs pos in file)
		bytesWritten += length;
	}
	
	/**
	 * Takes a frame from the buffer. Returns null if we want to
	 * shut down quickly.
	 * @return next item or null for if we are shutting down
	 */
	synchronized private WriteRequest takeFrame() {
		//wait until the queue has a frame
		while(queue.isEmpty()) {
			//check if we need to go quit
			if(closing) {
				// Returns null only once closing is set and the queue is empty, so queued items
				// are always written before shutdown.
				return null;
			}
			
			//we wait until the queue has something for us
			try {
				wait();
			} catch (Throwable t) {
				//just note interrupt and keep waiting
			}
		}
		
		//get next frame to write
		WriteRequest item = (WriteRequest) queue.remove(0);
		// Crossing from full to limit-1 is the only point at which blocked producers can proceed.
		if(queue.size() == queueLimit - 1) {
			//it is likely someone is waiting for room to write
			notifyAll();
		}
		
		return item;
	}
	
	protected void runWriter() {
		//run until we get closed
		for(WriteRequest item = takeFrame(); item != null; item = takeFrame()) {
			//write frame out
			try {
				writeFrame(item);
			} catch (Throwable t) {
				//on error record error and mark as not working before
				//terminating writer thread
				setError(t);
				// After the first failure no more frames are written. Queued items stay unwritten
				// and later accept calls rethrow.
				break;
			}
		}
		
		//we need to mark thread as closed to avoid having closer wait forever
		markStopped();
	}

	private void writeFrame(WriteRequest item) throws IOException {
		if(item.isHeader()) {
			//data frame with entry header
			writeDataFrame(item);
		} else if(item.isFinal()) { 
			//end frame: written out and its block added to index
			writeEndFrame(item);
		} else {
			//frame with child frames:
			//goes out, but index info waits for later
			writeMetaFrame(item);
		}
	}
	
	/**
	 * @param error the error to set
	 */
	synchronized private void setError(Throwable error) {
		this.error = error;
	}
	
	synchronized private void markStopped() {
		running = false;
		
		//need to wake potentially waiting closer
		notifyAll();
	}
	
	/**
	 * Close buffer so no more data can be added and wait until writer is done
	 * with buffer.
	 *
	 */
	synchronized private void waitForDrain() {
		// Setting closing and waking the writer lets takeFrame return null once the queue is
		// empty.
		closing = true;
		//we need to wake up worker thread
		notifyAll();

		//we only return after we know worker thread has finished
		while(running) {
			try {
				wait();
			} catch (Throwable t) {
				//just note interrupt and keep waiting
			}
			
			if(error != null) {
				//at least one write went bad and we need to fail if anyone is waiting
				throw rethrow(error);
			}
		}
	} 
	
	//throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked at runtime, so checked exceptions pass through undeclared. The
		// return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
