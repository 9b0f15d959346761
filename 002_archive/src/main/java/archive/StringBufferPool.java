/*
 * Keeps a synchronized stack of reusable PooledStringBuilder objects, counting how many are handed
 * out and how many chars all builders hold. Each acquire must be matched by one release, which
 * resets the builder and pushes it back.
 */
package archive;

import java.util.Stack;

public class StringBufferPool {

	/**
	 * Acquires a pooled string buffer.
	 */
	public static synchronized PooledStringBuilder acquire() {
		return acquire(64);
	}

	public static synchronized PooledStringBuilder acquire(int initialSize) {
		PooledStringBuilder sb;
		
		if (pool.empty()) {
			sb = new PooledStringBuilder(initialSize);
		} else {
			sb = (PooledStringBuilder) pool.pop();
			// A reused builder is grown to at least initialSize with no extra margin.
			sb.ensureCapacity(initialSize, 0);
		}

		outstanding++;
		return sb;
	}

	/**
	 * Returns a string buffer to the pool.
	 */
	public static synchronized void release(PooledStringBuilder sb) {
		
		try {
			// A release with none outstanding prints a stack trace and does not pool the builder.
			if (outstanding == 0) {
				throw new Exception("Too many StringBufferPool.put");
			}
			
			outstanding--;
			
			sb.reset();
			
			if (pool != null) {
				pool.push(sb);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	static synchronized char[] resizeCharArray(char[] chars, int newSize) {
		char[] newChars = new char[newSize];

		if (chars != null && chars.length > 0) {
			System.arraycopy(chars, 0, newChars, 0, chars.length);
			totalChars -= chars.length;
		}

		totalChars += newChars.length;
		return newChars;
	}

	private static Stack pool = new Stack();
	private static int outstanding = 0;
	
	private static int totalChars = 0;
}
