package archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

/**
 * Pumps an output stream into a set of archive items.
 * A single chunked output stream processes one specific entry.
 */
public class EntryFrameOutputStream extends OutputStream implements StreamConsumer {
	
	/**
	 * Must be set with setSink before the first write or consume. Otherwise the first item
	 * hand-off fails, and that failure reaches the caller wrapped in an IOException.
	 */
	private ItemSink sink;
	
	//info for managing the archive frames
	private long frameCount;
	/**
	 * Set to null by close, which marks the stream closed.
	 */
	private ArchiveItem2 entry;
	
	private byte[] buffer;
	private int bufferUsed;
	private int blockSize;
	private byte[] singleByte;
	
	/**
	 * Frames of this entry are numbered from 0 in the order they are handed to the sink.
	 */
	public EntryFrameOutputStream(ArchiveItem2 entry, int blockSize) {
		this.entry = entry;
		this.frameCount = 0;
		sink = null;
		buffer = null;
		this.blockSize = blockSize;
		singleByte = new byte[1]; //used when we only get one byte at a time
		bufferUsed = 0;
	}

	public void setSink(ItemSink sink) {
		this.sink = sink;
	}

	/**
	 * Single bytes pass through the same buffering, so byte-at-a-time writes still go out as
	 * blockSize items.
	 */
	public void write(int b) throws IOException {
		singleByte[0] = (byte) b;
		write(singleByte, 0, 1);
	}

	/**
	 * Loops until every byte is stored or sent, because writeChunk may take only part of the run.
	 * Any failure, including unchecked ones, surfaces as an IOException. A length of zero or less
	 * writes nothing.
	 */
	public void write(byte[] buf, int position, int length)
			throws IOException {
		int writePos = position; //next byte in buf that we will try to store
		int writeLength = length; //number of bytes left to write
		
		while(writeLength > 0) {
			try {
				int used = writeChunk(buf, writePos, writeLength);
				writePos += used;
				writeLength -= used;
			} catch (Throwable t) {
				throw new IOException(t);
			}
		}
	}
	
	/**
	 * Returns how many bytes were consumed. Example: with blockSize 4096 and bufferUsed 4000, a
	 * 500-byte run copies 96 bytes, flushes, and returns 96. The remaining 404 bytes then start a
	 * fresh buffer.
	 */
	private int writeChunk(byte[] buf, int position, int length) 
			throws IOException, DataFormatException 
	{
		//if buffer is empty and there is enough data to warrant flush w/o copy
		if(bufferUsed == 0 && length >= blockSize) {
			//we can just pass this large chunk to the output pipe as one
			WriteRequest item = new WriteRequest(entry, frameCount++);
			// An empty buffer and a run of at least blockSize go out as a single item, bypassing
			// the buffer. Items from this path can therefore be larger than blockSize.
			item.setData(1, buf, position, length);
			item.setSize(item.getSize());
			sink.accept(item);
			return length;
		}
		
		//ensure we don't copy more than is in buffer or fits in buffer
		int space = blockSize - bufferUsed;
		// The copy is capped at the free space; the caller loops for the rest.
		if(length > space) {
			length = space;
		}
		
		//ensure we have allocated the buffer
		if(buffer == null) {
			buffer = new byte[blockSize];
		}
		
		//copy in length bytes from buf, starting in position
		System.arraycopy(buf, position, buffer, bufferUsed, length);
		bufferUsed += length;
		
		// A full buffer is sent at once, so bufferUsed is always below blockSize between calls.
		if(bufferUsed == blockSize) {
			//buffer has block-sized block
			flush();
		}
		
		//we wrote an exactly known number of bytes
		return length;
	}

	/**
	 * Reads until read returns -1. A read of 0 bytes sends nothing.
	 */
	public void consume(InputStream data) throws IOException {
		long length = 0;
		int count = 0;
		while (count > -1) {
			try {
				//allocate buffer only when needed
				if(buffer == null) {
					// A fresh array on each pass, because the last one went to an item.
					buffer = new byte[blockSize];
				}
				
				//read in as much as we can
				count = data.read(buffer);
				
				
				if (count > 0) {
					//if we read stuff, package it into item and send it on
					WriteRequest item = 
						new WriteRequest(entry, frameCount++);
					// This buffer now belongs to the item, so the next pass allocates a new one
					// instead of overwriting it.
					item.setData(1, buffer, count);
					
					//use next buffer and try to read stream again
					buffer = null;
					
					item.setSize(item.getSize());
					sink.accept(item);
					length += count;
				}
			} catch (Throwable t) {
				// Even an IOException from read comes out wrapped in a new IOException.
				throw new IOException(t);
			}
		}
	}

	public void flush() throws IOException {
		//no need to flush an empty buffer
		if(bufferUsed == 0) {
			// An empty flush sends nothing and uses no frame number.
			return;
		}
		
		//pack up as much as we have and flush it
		WriteRequest item = new WriteRequest(entry, frameCount++);
		item.setData(1, buffer, 0, bufferUsed);
		try {
			item.setSize(item.getSize());
			sink.accept(item);
		} catch (Throwable e) {
			throw new IOException(e);
		}
		
		//we have emptied the buffer
		bufferUsed = 0;
	}
	
	/**
	 * A null entry marks the stream as closed, so a second close does nothing. Buffered bytes are
	 * flushed before the end item so the end item comes last.
	 */
	public void close() throws IOException {
		// entry is cleared only after the end item is accepted, so a close that failed can be
		// tried again.
		if(entry == null) {
			//already closed
			return;
		}
		
		//ensure all data in buffers is handled
		flush();
		
		//send end item out
		WriteRequest item = new WriteRequest(entry, frameCount);
		// The end item takes the current frameCount without incrementing it. After data items 0, 1
		// and 2, the end item is 3.
		item.setEnd(true);
		try {
			sink.accept(item);
		} catch (Throwable e) {
			throw new IOException(e);
		}
		
		entry = null;
	}

	/**
	 * @return the frameCount
	 */
	public long getFrameCount() {
		// After close this equals the end item's number, which is also the count of data items.
		return frameCount;
	}

}
