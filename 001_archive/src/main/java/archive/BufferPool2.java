/*
 * Keeps a shared stack of PooledStringBuilder objects for reuse. obtain hands out a pooled builder
 * or a new one, and release resets the builder and pushes it back. A borrow counter rejects
 * releases beyond what was obtained, and newCharArray keeps a running total of chars in the arrays
 * it creates.
 */
package archive;

import java.util.Stack;

public class BufferPool2 {
    private static Stack pool = new Stack();
    private static int borrowCount = 0;
    private static int allocatedChars = 0;

    public static synchronized PooledStringBuilder obtain() {
        return obtainWithCapacity(64);
    }

    public static synchronized PooledStringBuilder obtainWithCapacity(int initialSize) {
        PooledStringBuilder sb;
        if (pool.empty()) {
            sb = new PooledStringBuilder(initialSize);
        } else {
            sb = (PooledStringBuilder) pool.pop();
            // Growth is 0, so a reused builder that is too small is enlarged to exactly
            // initialSize; larger arrays are kept as they are.
            sb.ensureCapacityWithGrowth(initialSize, 0);
        }
        borrowCount++;
        return sb;
    }

    public static synchronized void release(PooledStringBuilder sb) {
        try {
            // An extra release is only reported by printing the stack trace, not passed to the
            // caller, and the builder is not pooled.
            if (borrowCount == 0) {
                throw new Exception("Too many StringBufferPool.put");
            }
            borrowCount--;
            sb.reset();
            if (pool != null) {
                pool.push(sb);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static synchronized char[] newCharArray(char[] copyFrom, int capacity) {
        char[] nc = new char[capacity];
        if (!(copyFrom == null || copyFrom.length <= 0)) {
            System.arraycopy(copyFrom, 0, nc, 0, copyFrom.length);
            // The old array's length is subtracted because the new copy replaces it in the total.
            allocatedChars -= copyFrom.length;
        }
        allocatedChars += nc.length;
        return nc;
    }
}
