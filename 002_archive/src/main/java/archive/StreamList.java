/*
 * Keeps an ordered list of content streams and hands each one out once through a moving position,
 * as a PacketReader that is never chunked. close closes every stream unless suspend has been
 * called, and getPartCount reports how many streams remain unread.
 */
package archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StreamList implements PacketReader {

	private List items;
    /**
     * Index of the stream that next() returns; addFirst after reading has begun shifts items, so
     * with [A,B] at position 1, addFirst(X) makes next() return A again.
     */
    private int position;
    private int lowerBound;
    private int upperBound;
    /**
     * Number of suspend calls; close does nothing while it is above zero.
     */
    private int suspendDepth;

    // Constructors:
    public StreamList() {
        this(0,0);
    }

    public StreamList(int lower, int upper) {
        items = new ArrayList(2);
        lowerBound = lower;
        upperBound = upper;
        suspendDepth = 0;
    }

    // Methods:
    public void addFirst(ContentStream to) {items.add(0, to);}
    public void add(ContentStream to) {items.add(to);}
    public ContentStream get(int index) {return (ContentStream)items.get(index);}
    public Iterator iterator() {return items.iterator();}
    public int size() {return items.size();}
    @Override
    public boolean hasNext() {return (position < size());}
    @Override
    public void setChunked(boolean value) {}
    @Override
    public boolean isChunked() {return false;}

    @Override
    public ContentStream next() {
        if (!hasNext()) {
            return null;
        }
        return (ContentStream)items.get(position++);
    }

    @Override
    public void close() {
        // Check for a suspend:
        if (suspendDepth > 0) {
            return;
        }

        // Close all of the streams.
        for (ContentStream s : (List<ContentStream>)items) {
            // Errors are swallowed per stream so that one failing close does not stop the rest.
            try { s.close(); } catch (Throwable e) {}
        }
    }

    // While suspended, closeAll() leaves the streams open.
    public void suspend() {suspendDepth++;}

    @Override
    public int getPartCount() {return (items.size()-position);}
}

// EOF
