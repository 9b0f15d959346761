/*
 * A growable char buffer exposed as a CharSequence, whose arrays are created through BufferPool2
 * so their sizes are counted there. Text is added at position count. toString caches the String it
 * builds, and any capacity check clears that cache so later appends show up. reset empties the
 * buffer but keeps the array, which is what lets BufferPool2 reuse it.
 */
package archive;

public class PooledStringBuilder implements CharSequence {
    /**
     * The String built by toString. It is held until the next capacity check or reset.
     */
    private String cachedString;
    /**
     * Number of chars in use at the start of chars.
     */
    private int count;
    private char[] chars;
    private int offset;

    public PooledStringBuilder() {
        this.chars = BufferPool2.newCharArray(null, 64);
        this.count = 0;
        this.cachedString = null;
    }

    public PooledStringBuilder(int size) {
        this.chars = BufferPool2.newCharArray(null, size);
        this.offset = 0;
        this.count = 0;
        this.cachedString = null;
    }

    /**
     * Copies count chars from text, starting at offset, into a new array of exactly count chars.
     */
    public PooledStringBuilder(char[] text, int offset, int count) {
        this.chars = BufferPool2.newCharArray(null, count);
        System.arraycopy(text, offset, this.chars, 0, count);
        this.offset = 0;
        this.count = count;
        this.cachedString = null;
    }

    @Override
    public synchronized String toString() {
        if (this.cachedString == null) {
            if (this.count == 0) {
                // An empty builder returns a new empty string each time and caches nothing.
                return new String();
            }
            this.cachedString = new String(this.chars, 0, this.count);
        }
        return this.cachedString;
    }

    @Override
    public char charAt(int i) {
        // While a cached string exists it holds the same text as the buffer, so either source
        // gives the same char.
        if (this.cachedString == null) {
            return this.chars[i];
        }
        return this.cachedString.charAt(i);
    }

    @Override
    public int length() {
        if (this.cachedString == null) {
            return this.count;
        }
        return this.cachedString.length();
    }

    public synchronized void reset() {
        this.offset = 0;
        this.count = 0;
        this.cachedString = null;
    }

    @Override
    public synchronized CharSequence subSequence(int start, int end) {
        // The new builder copies chars from start up to end and shares nothing with this one.
        return new PooledStringBuilder(this.chars, start, end - start);
    }

    public void ensureCapacity(int capacity) {
        ensureCapacityWithGrowth(capacity, 64);
    }

    public synchronized void ensureCapacityWithGrowth(int capacity, int grow) {
        if (this.cachedString != null) {
            this.cachedString = null;
        }
        // The array grows only when it is too small, and then to capacity + grow. Example: a
        // 64-char array that needs 65 with grow 64 becomes a 129-char array holding the old
        // contents.
        if (this.chars.length < capacity) {
            this.chars = BufferPool2.newCharArray(this.chars, capacity + grow);
        }
    }

    public void ensureCapacity(int capacity, int grow) {
        ensureCapacityWithGrowth(capacity, grow);
    }

    public void appendObject(Object text) {
        // text must not be null; its toString result is appended.
        appendString(text.toString());
    }

    public void append(Object text) {
        appendObject(text);
    }

    public synchronized void appendChar(char ch) {
        ensureCapacity(this.count + 1);
        this.chars[this.count] = ch;
        this.count++;
    }

    public void append(char ch) {
        appendChar(ch);
    }

    public synchronized void appendString(String text) {
        appendStringWithGrowth(text, 64);
    }

    public void append(String text) {
        appendString(text);
    }

    public synchronized void appendStringWithGrowth(String text, int grow) {
        if (text != null) {
            if (text.length() != 0) {
                // length() equals count here whether or not a string is cached. The text is then
                // copied in at count.
                ensureCapacityWithGrowth(length() + text.length(), grow);
                text.getChars(0, text.length(), this.chars, this.count);
                this.count += text.length();
            }
        }
    }

    public void append(String text, int grow) {
        appendStringWithGrowth(text, grow);
    }

    public synchronized void appendChars(char[] text, int offset, int count) {
        // A null or empty source array adds nothing. Otherwise count chars starting at offset are
        // copied to the end of the buffer.
        if (!(text == null || text.length == 0)) {
            ensureCapacity(length() + count);
            System.arraycopy(text, offset, this.chars, this.count, count);
            this.count += count;
        }
    }
}
