package archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A record source that enumerates a number of DimeParts. The DIME parts may be
 * iterated over one at a time. The number of parts in the list may be found
 * using the size() method.
 * 
 */
public class RecordList implements RecordSource {

	public RecordList() {
		this(0, 0);
	}

	
	public RecordList(int bc, int ec) {
		super();
		bLimit_ = bc;
		eLimit_ = ec;
		lockCount_ = 0;
	}

	
	public void add(DimePart part) {
		records.add(part);
	}

	
	public Iterator iterator() {
		return records.iterator();
	}

	
	public int size() {
		return records.size();
	}

	
	public boolean hasNext() {
		// pos advances only through next(). iterator() is independent of it.
		return (pos < size());
	}

	
	public DimePart next() {
		if (!hasNext()) {
			return null;
		} else {
			return (DimePart) records.get(pos++);
		}
	}

	public void drain() {
		// One lock() turns drain into a no-op from then on, since nothing here decrements
		// lockCount_.
		if (lockCount_ > 0) {
			return; // locked
		}
		/* Close all DimeParts in the collection. */
		Iterator iter = records.iterator();
		// Every part is closed, including those already returned by next. pos does not move, so
		// hasNext and getCount are unchanged. Close failures are ignored so that one part cannot
		// stop the rest.
		while (iter.hasNext()) {
			DimePart part = (DimePart) iter.next();
			try {
				part.close();
			} catch (Throwable ignore) {
			}
		}
	}

	public void lock() {
		lockCount_++;
	}

	
	public int getCount() {
		// The parts not yet handed out by next().
		return (records.size() - pos);
	}

	
	public void setEnd(boolean end_) {
	}

	
	public boolean isEnd() {
		return false;
	}

	private List records = new ArrayList(2);

	private int pos;

	private int bLimit_;

	private int eLimit_;

	private int lockCount_;
}
