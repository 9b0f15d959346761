package archive;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.Deflater;

/**
 * DEFLATE compression transform
 */
public class DeflateFilter extends Transform {
	private int level;
	
	/**
	 * Shared by all instances and guarded by its own lock. Each level has a separate stack because
	 * a Deflater keeps its level.
	 */
	private static Map deflaterPool = new HashMap();

	/**
	 * @param level
	 */
	public DeflateFilter(ItemSink next, int level) {
		super(next);
		this.level = level;
	}
	
	
	private static Deflater acquireDeflater(int level) {
		Deflater deflater = null;
		
		synchronized (deflaterPool) {
			Stack stack = (Stack) deflaterPool.get(level);
			if((stack != null) && (!stack.isEmpty())) {
				//reuse what we can
				return (Deflater) stack.pop();
			}
		} 
		
		// Created outside the lock. A new deflater only joins the pool when released.
		deflater = new Deflater(level);
		return deflater;
	}
	
	private static void releaseDeflater(int level, Deflater deflater) {
		//get rid of any remaining state in deflater
		deflater.reset();
		
		//put deflater back into pool
		synchronized (deflaterPool) {
			Stack stack = (Stack) deflaterPool.get(level);
			if(stack == null) {
				//create a new stack as needed
				stack = new Stack();
				deflaterPool.put(level, stack);
			}
			// The pool has no size limit and holds every deflater ever released.
			stack.push(deflater);
		}
	}
	
	public boolean accepts(WriteRequest item) {
		//items under 16 bytes are skipped
		if(item.getSize() < 16) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Feeds chunks until getSize bytes are given, calls finish after the last one, and deflates
	 * until finished.
	 */
	protected WriteRequest transform(WriteRequest item) {
		Deflater encoder = acquireDeflater(level);
		
		try {
			//we feed data from chunks into the encoder
			byte[] buf; //current buffer with data to send to encoder
			int i = 0; //position in item
			int amountUnused = item.getSize(); //number of bytes to encode
			List chunks = item.getChunks();
			
			//we make enough output buffers to hold all the compressed data
			List xBuf = new LinkedList();
			int usedBufLen = 0; 
			byte[] outBuf = null;
			int outBufUsed = 0;
			
			while(!encoder.finished()) {
				if(encoder.needsInput() && (i < chunks.size())) { 
					//need more input, so feed in next chunk
					buf = (byte[]) chunks.get(i++);
					int readCount = amountUnused;
					if(readCount > buf.length) {
						readCount = buf.length;
					}
					
					amountUnused -= readCount;
					encoder.setInput(buf, 0, readCount);
					// finish must follow the last input, or finished() never becomes true.
					if(amountUnused == 0) {
						//we have reached end of message and need to 
						//tell compress about that
						encoder.finish();
					}
				}
				
				// New output buffers are size/2 bytes, at least 16. Example: size 100 gives
				// 50-byte buffers.
				if(outBuf == null || outBufUsed == outBuf.length) {
					//output buffers are half the item size
					int newSize = item.getSize() / 2;
					if(newSize < 16) {
						//don't make block too small
						newSize = 16;
					}
					
					outBuf = new byte[newSize];
					xBuf.add(outBuf);
					outBufUsed = 0;
				}
			
				//deflate data packs output into our buffer
				int result = encoder.deflate(outBuf, outBufUsed, outBuf.length - outBufUsed);
				
				// usedBufLen is the total compressed length; the last buffer may be only partly
				// filled.
				usedBufLen += result;
				outBufUsed += result;
			}
			
			//pack data back into new chunked item
			WriteRequest trans = item.copyHeader();
			trans.setData(2, xBuf, usedBufLen);
			
			return trans;
		} finally {
			//put used deflater back into pool for reuse
			releaseDeflater(level, encoder);
		}
	}
}
