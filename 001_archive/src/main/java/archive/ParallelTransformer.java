/*
 * Sends write requests to a sink, either directly or through a Transform run on worker threads.
 * process chooses the transform by registry id, or by MIME type climbing through parent types,
 * then falls back to fallbackTransform. dispatch hands the work to an idle TransformWorker or
 * starts a new thread for a new one. A slot counter limits concurrent transforms; worker callbacks
 * return slots, and a stored worker failure is rethrown by the next process call. setSink must be
 * called before items arrive.
 */
package archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

public class ParallelTransformer implements ItemSink {

    public ParallelTransformer(boolean registryBased) {
        int cores = Runtime.getRuntime().availableProcessors();
        // Caps the default concurrency at 8; for example, 4 cores give 4 and 16 cores give 8.
        this.maxThreads = cores>8 ? 8 : cores;
        this.failure = null;
        this.useRegistry = registryBased;
        this.finished = false;
    }

    public void setFallbackTransform(TransformType tf) {
        this.fallbackTransform = tf;
    }

    /**
     * Sets the transform that items of the given MIME type, or of a type below it, go through
     * when the registry is not used.
     */
    public void addTransform(MimeType mime, TransformType tf) {
        this.transformCache.put(mime, tf);
    }

    public synchronized void setMaxThreads(int max) {
        this.maxThreads = max;
    }

    public void setSink(ItemSink sink) {
        this.sink = sink;
    }

    private synchronized void throwIfFailed() {
        try {
            // The stored throwable is rethrown as is, even if checked. It is never cleared, so
            // every later call keeps failing.
            if ( failure != null ) throw failure;
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void process(WriteRequest item)
    throws DataFormatException {
        throwIfFailed();
        Transform tf = null;
        if ( item.needsTransform() ) {
            if ( useRegistry )
                tf = TransformRegistry.create(item.getTransformType(), sink);
            else {
                tf = findTransform(item.getEntry().getMimeType());
                if (tf == null && fallbackTransform != null)
                    tf = fallbackTransform.createTransform(sink);
            }
            // A transform that rejects the item is dropped, so the item is written to the sink
            // untransformed.
            if ( tf != null && !tf.accepts(item) )
                tf = null;
        }
        if ( tf == null )
            dispatch(null, item);
        else {
            acquireSlot();
            // dispatch refuses only after finish has run, so the slot taken just above is
            // returned.
            if ( !dispatch(tf, item) ) {
                releaseSlot();
            }
        }
    }

    /**
     * Same as process.
     */
    public void accept(WriteRequest item)
    throws DataFormatException {
        process(item);
    }

    private Transform findTransform(MimeType mime) {
        if ( mime == null ) return null;
        // The lookup depends on MimeType equality. On a miss it retries with the parent type, so a
        // type with no entry uses the nearest ancestor's transform. Any exception while climbing
        // ends the search with null.
        TransformType tt = (TransformType)transformCache.get(mime);
        if ( tt == null ) {
            try {
                MimeType parent = mime.getParent();
                if ( parent == null ) return null;
                else return findTransform(parent);
            } catch (Throwable t) {
                return null;
            }
        } else {
            return tt.createTransform(sink);
        }
    }

    private void acquireSlot() {
        synchronized(lock) {
            while ( activeCount >= maxThreads ) {
                // Interrupts are swallowed and the count is re-checked, so the caller blocks until
                // a slot frees.
                try { lock.wait(); } catch (Throwable t) {}
            }
            activeCount++;
        } 
    }

    public void releaseSlot() {
        releaseSlots(1);
    }

    private void releaseSlots(int num) {
        synchronized(lock) {
            activeCount -= num;
            // notifyAll wakes every thread waiting in acquireSlot so that each re-checks the
            // count.
            lock.notifyAll();
        }
    }

    private boolean dispatch(Transform transform,
                             WriteRequest item)
    throws DataFormatException {
        if (finished) return false;
        if (transform == null) {
            sink.process(item);
            return true;
        }
        if ( workers == null ) workers = new ArrayList();
        for (Iterator i = workers.iterator(); i.hasNext(); ) {
            TransformWorker tw = (TransformWorker)i.next();
            // offer succeeds only when that worker holds no transform, so busy workers are
            // skipped.
            if (tw.offer(transform, item) ) return true;
        }
        TransformWorker worker = new TransformWorker(this, transform, item);
        workers.add(worker);
        new Thread(worker, "Archive Transform").start();
        return true;
    }

    protected void onWorkerFinished(TransformWorker w) {
        releaseSlot();
    }

    protected void onWorkerFailed(TransformWorker w,
                                  Throwable t) {
        // Only the most recent failure is kept. volatile makes the worker thread's write visible
        // to throwIfFailed.
        this.failure = t;
        releaseSlot();
    }

    private synchronized List takeWorkers(boolean stop) {
        if (stop) finished = true;
        List toClear = new ArrayList(workers);
        return toClear;
    }

    private void stopWorkers(boolean kill) {
        if (workers == null) return;
        List toClear = takeWorkers(kill);
        for (Iterator i = toClear.iterator(); i.hasNext(); ) {
            TransformWorker tw = (TransformWorker)i.next();
            if (kill)
                tw.requestStop();
            // Waits until the worker clears its current transform, so an item already being
            // processed completes first.
            tw.awaitCompletion();
        }
        releaseSlots(toClear.size());
    }

    public void finish() {
        // After this, dispatch refuses everything, so later items are neither transformed nor
        // forwarded to the sink.
        stopWorkers(true);
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private boolean useRegistry;
    private Map transformCache  = new HashMap();
    private TransformType fallbackTransform = null;
    private ItemSink sink       = null;
    private List workers        = null;
    private int activeCount     = 0;
    private int maxThreads;
    private volatile Throwable failure;
    private boolean finished;
    private Object lock         = new Object();

}
