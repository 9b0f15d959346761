/*
 * Appendable CharSequence over a char array obtained from StringBufferPool.resizeCharArray, so the
 * pool's character total tracks each allocation. Appends grow the array first and write at length;
 * toString builds a String once and keeps it until the next append or reset.
 */
package archive;

public class PooledStringBuilder implements CharSequence {

	private char[] chars;
	private int start;
	private int length;
	/**
	 * Cleared by ensureCapacity, which each append calls, so a cached String never lags the array.
	 */
	private String cachedString;

	public PooledStringBuilder() {
		this.chars = StringBufferPool.resizeCharArray(null, 64);
		this.length = 0;
		this.cachedString = null;
	}

	public PooledStringBuilder(int capacity) {
		this.chars = StringBufferPool.resizeCharArray(null, capacity);
		this.start = 0;
		this.length = 0;
		this.cachedString = null;
	}

	public PooledStringBuilder(char[] inputChars, int inputOffset, int inputLength) {
		this.chars = StringBufferPool.resizeCharArray(null, inputLength);
		System.arraycopy(inputChars, inputOffset, this.chars, 0, inputLength);

		this.start = 0;
		this.length = inputLength;
		this.cachedString = null;
	}

	public synchronized String toString() {
		if (cachedString == null) {
			// An empty builder returns a new empty String without caching it.
			if (length == 0)
				return new String();

			cachedString = new String(chars, 0, length);
		}

		return cachedString;
	}

	public char charAt(int index) {
		return (cachedString == null) ? chars[index] : cachedString.charAt(index);
	}

	public int length() {
		return (cachedString == null) ? length : cachedString.length();
	}

	public synchronized void reset() {
		start = 0;
		length = 0;
		cachedString = null;
	}

	public synchronized CharSequence subSequence(int start, int end) {
		return new PooledStringBuilder(chars, start, end - start);
	}

	public void ensureCapacity(int capacity) {
		ensureCapacity(capacity, 64);
	}

	public synchronized void ensureCapacity(int capacity, int growthIncrements) {
		if (cachedString != null) {
			cachedString = null;
		}

		if (chars.length < capacity) {
			// Grows past the request by growthIncrements; e.g. a 64-char array holding 60 plus a
			// 10-character string with the default 64 needs 70, so the array becomes 134.
			chars = StringBufferPool.resizeCharArray(chars, capacity + growthIncrements);
		}
	}

	/**
	 * Appends the object's string form.
	 * 
	 * @param defaullt
	 */
	public void append(Object defaullt) {
		// Calls toString on the argument, so null is not accepted.
		append(defaullt.toString());
	}

	public synchronized void append(char c) {
		ensureCapacity(length + 1);
		chars[length] = c;
		length++;
	}

	public synchronized void append(String s) {
		append(s, 64);
	}

	public synchronized void append(String s, int growthIncrements) {
		if (s == null || s.length() == 0)
			return;

		ensureCapacity(length() + s.length(), growthIncrements);
		s.getChars(0, s.length(), chars, length);
		length += s.length();
	}

	/**
	 * The parameters shadow the fields, so this. marks the destination; a null or empty source
	 * array returns at once.
	 */
	public synchronized void append(char[] chars, int start, int length) {
		if (chars == null || chars.length == 0)
			return;
		
		ensureCapacity(length() + length);
		System.arraycopy(chars, start, this.chars, this.length, length);
		this.length += length;
	}
}
