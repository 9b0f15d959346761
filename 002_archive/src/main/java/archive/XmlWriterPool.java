package archive;

import java.util.Stack;

public class XmlWriterPool {
    /* This works like a simple pool.  If more objects are requested than
       are available, a new one is created.
    */
    public static synchronized XmlStringWriter acquire () {
        XmlStringWriter out;
        if (pool.empty()) {
            out = new XmlStringWriter(32*1024);
            poolEnabled = true;
        }
        else
            out = (XmlStringWriter)(pool.pop());
        return out;
    }

    public static synchronized void release (XmlStringWriter writer) {
        if (writer == null)
            return;
        // Reset failures are swallowed, and the writer is dropped instead of pooled.
        if (poolEnabled) {
            try {
                writer.reset();
                pool.push(writer);
            }
            catch (Throwable t) {}
        }
    }

    private static Stack pool = new Stack();
    private static boolean poolEnabled = false;
}
