package archive;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Uncompresses items that were compressed with
 * Deflate.
 */
public class InflateFilter extends Transform {
	/**
	 * Pool of reusable inflaters.
	 */
	private static Stack inflaterPool = new Stack();
	
	/**
	 * @param next
	 */
	public InflateFilter(ItemSink next) {
		super(next);
	}
	
	/**
	 * A single pool is enough because Inflater takes no level.
	 */
	private static Inflater acquireInflater() {
		//try to get cached inflater if any
		synchronized (inflaterPool) {
			if(!inflaterPool.isEmpty()) {
				return (Inflater) inflaterPool.pop();
			}
		}
		
		//need to create a new pool entry
		return new Inflater();
	}
	
	private static void releaseInflater(Inflater inflater) {
		//get rid of any remaining state in object
		inflater.reset();
		
		//put back into pool for other's use
		synchronized (inflaterPool) {
			inflaterPool.push(inflater);
		}
	}

	/**
	 * Feeds at most getSize bytes of chunks. Output is gathered in size/2-byte buffers, and
	 * usedBufLen totals the bytes inflated.
	 */
	protected WriteRequest transform(WriteRequest item) 
			throws DataFormatException {
		Inflater decoder = acquireInflater();
		try {
			List chunks = item.getChunks();
			int i = 0; //position in item chunk list
			List xBuf = new LinkedList(); //list of target decoded data buffers
			int fillBufLen = item.getSize(); //number of bytes remaining to fill
			int usedBufLen = 0;  //number of bytes already filled in decoded data
			byte[] buf = null; //current target decoded data buffer
			int bufPos = 0; //number of bytes already filled in current buffer
			
			while(!decoder.finished()) {
				if(decoder.needsInput()) {
					// Stops when all input is fed but the stream has not finished, instead of
					// reading past the chunk list.
					if(fillBufLen == 0) {
						//ran out of data to fill filter with
						break;
					}
					//need more input, feed in next chunk
					byte[] dataBuf = (byte[]) chunks.get(i++);
					int readCount = fillBufLen;
					if(readCount > dataBuf.length) {
						readCount = dataBuf.length;
					}
					
					fillBufLen -= readCount;
					decoder.setInput(dataBuf, 0, readCount);
				}
				
				// A new buffer is allocated only once the previous one has been
				// filled.
				if(buf == null || bufPos == buf.length) {
					buf = new byte[item.getSize() / 2];
					bufPos = 0;
					xBuf.add(buf);
				}
				int inflated = decoder.inflate(buf, bufPos, buf.length - bufPos);
				bufPos += inflated;
				usedBufLen += inflated;
			}
			
			//pack data back into new chunked item
			WriteRequest trans = item.copyHeader();
			trans.setData(3, xBuf, usedBufLen);
			
			return trans;
		} finally {
			//always put inflater back into pool
			releaseInflater(decoder);
		}
	}
}
