package archive;

import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DataFormatException;

/**
 * Buffer that reorders frames to maintain correct order.
 */
public class SequenceBuffer implements ItemSink {
	private SequenceKey nextKey;
	private Map pending;
	private int window;
	private ItemSink sink;
	
	/**
	 * Number of threads blocked waiting for the pending set
	 * to contract.
	 */
	private int waiters;
	
	/**
	 * This is set if we should stop
	 */
	private boolean closed;
	

	public SequenceBuffer(int window) {
		// Delivery starts at epoch 1, counter 0.
		this.nextKey = new SequenceKey(1, 0);
		this.pending = new TreeMap();
		this.window = window;
		this.waiters = 0;
		this.closed = false;
	}
	
	public void setSink(ItemSink sink) {
		this.sink = sink;
	}
	
	/**
	 * True if the given item is in the current epoch and within the
	 * window after the next expected key.
	 * @param item
	 * @return
	 */
	private boolean inWindow(WriteRequest item) {
		// Items from any other epoch wait. Example: with window 8 and next counter 10, seq 17 fits
		// and 18 waits.
		if(nextKey.getEpoch() != item.getEntry().getId()) {
			return false;
		}
		
		//seq num could be really far in this epoch
		if(item.getSeq() >= nextKey.getCounter() + window) {
			return false;
		}
		
		return true;
	}
	
	public void seek(long epoch, long counter) {
		//nothing to do here
	}
	

	/**
	 * Delivers at once if the item is next, otherwise blocks until it fits in the window and then
	 * parks it in pending. A closed buffer drops items.
	 */
	public synchronized void accept(WriteRequest item)
			throws DataFormatException {
		
		//if we already closed then we stop here
		if(closed) {
			return;
		}
		
		//if we have a deliverable item, we send it on
		if(deliverInOrder(item)) {
			return;
		}
		
		//we are out of order and need to wait for earlier frames
		boolean needSave = true;
		
		//wait for pending to catch up enough to hold item
		while(!inWindow(item)) {
			try {
				waiters += 1;
				wait();
			} catch (Throwable t) {
				//just note interrupt and keep waiting
			}
			
			if(closed) {
				//just go away and let others fail
				return;
			}
			waiters -= 1;
		}

		//after our wait dance we now have a frame we can either
		//deliver right away or store
		needSave = !deliverInOrder(item);

		if(needSave) {
			// Keyed by entry id and seq, matching how deliverInOrder looks up the next key.
			SequenceKey k = new SequenceKey(item.getEntry().getId(), item.getSeq());
			pending.put(k, item);
		}
	}
	
	private boolean deliverInOrder(WriteRequest item) 
			throws DataFormatException  {
		
		//a seq of -1 resets the position to the start of the item's epoch
		if(item.getSeq() == -1L) {
			// A seq of -1 only moves the position. The item itself is not passed on.
			nextKey = new SequenceKey(item.getEntry().getId(), 0);
			WriteRequest parked = (WriteRequest) pending.remove(nextKey);
			if(parked != null) {
				deliverInOrder(parked);
			} else if(waiters > 0) {
				notifyAll();
			}
			return true;
		} 
		
		if(nextKey.matches(item)) { 
			//deliver in order
			sink.accept(item);
		} else {
			return false;
		}

		//after we get one item out and advance point it becomes likely that
		//we will now have items in queue we can use
		SequenceKey next = ((item.isFinal() || item.startsNewEpoch())
			? new SequenceKey(item.getEntry().getId() + 1, 0) 
			: new SequenceKey(item.getEntry().getId(), 1 + item.getSeq()));
		// A final or epoch-starting item moves delivery to epoch id+1, counter 0. Otherwise the
		// counter advances by one.
		WriteRequest nextItem = (WriteRequest) pending.get(next);
		
		
		//looks for more deliverable items
		while(nextItem != null) {
			//we remove it from queue and send it on its merry way
			pending.remove(next);
			sink.accept(nextItem);
			
			//now advance our position in the sequence to update next item
			next = (nextItem.isFinal() || nextItem.startsNewEpoch())
				? new SequenceKey(next.getEpoch() + 1, 0)
				: new SequenceKey(next.getEpoch(), next.getCounter() + 1);
			
			nextItem = (WriteRequest) pending.get(next);
		}
		
		//remember where the sequence continues
		nextKey = next;
		
		// Waiters may now fit in the advanced window.
		if(waiters > 0) {
			//someone on other side of wall is blocked
			notifyAll();
		}
		
		//the item was delivered
		return true;
	}

	/**
	 * Delivers only the chain starting at nextKey. Anything parked beyond a gap is discarded.
	 */
	public synchronized void flushPending() throws DataFormatException {
		WriteRequest next = (WriteRequest) pending.get(nextKey);
		if(next != null) {
			deliverInOrder(next);
		}
		
		pending.clear();
	}
	
	
	public synchronized void close() throws DataFormatException {
		//first step is to ensure we send what we have
		flushPending();
		// Any further accept is dropped, because closed is set.
		closed = true;
		nextKey = null;
		notifyAll();
	}
}
