package archive;

/**
 * Runs offered Transforms on ArchiveItems on its own thread.
 *
 */

public class TransformWorker implements Runnable {

    /**
     * Built holding its first transform, so the first takeTransform returns without waiting.
     */
    protected TransformWorker(ParallelTransformer owner,
                              Transform transform,
                              WriteRequest item) {
        this.owner = owner;
        this.transform = transform;
        this.item = item;
        this.stopRequested = false;
    }

    //
    // public synchronized boolean offer(Transform transform, WriteRequest item)
    //
    // Return true if the item was accepted. Return false
    // if the worker is still busy with another transform.
    //

    public synchronized boolean offer(Transform transform,
                                      WriteRequest item) {
        if (this.transform != null) return false;
        this.transform = transform;
        this.item = item;
        notifyAll();
        return true;
    }

    //
    // private synchronized Transform takeTransform()
    //
    // This is run on the worker's own thread. It waits for an
    // offered Transform and returns it. The transform is cleared
    // by clearTransform() once it has been processed, after which
    // others can offer more items for transformation. If we return
    // null it means the worker has been stopped.
    //

    private synchronized Transform takeTransform() {
        while ( transform == null ) {
            // A stop is honoured only while idle; a pending transform is still run first.
            if ( stopRequested ) {
                notifyAll();
                return null;
            }
            try { wait(); } catch (Throwable t) {;}
        }
        return transform;
    }

    private synchronized void clearTransform() {
        transform = null;
        notifyAll();
    }

    //
    // public void run()
    //
    // A worker should be configured to run on its own thread.
    //

    public void run() {
        for (Transform current = takeTransform();
             (current != null);
             current = takeTransform()) {
            try {
                current.process(item);
                // Exactly one of the owner callbacks runs per item, so the owner's slot is
                // released once.
                owner.onWorkerFinished(this);
            } catch (Throwable t) {
                owner.onWorkerFailed(this, t);
            } finally {
                // Cleared last, so awaitCompletion and new offers see the worker idle only after
                // the callbacks ran.
                clearTransform();
            }
        }
    }

    /**
     * Waits until the worker holds no transform; interrupts are ignored.
     */
    public synchronized void awaitCompletion() {
        while (transform != null) {
            try { wait(); } catch (Throwable t) {}
        }
    }

    public synchronized void requestStop() {
        this.stopRequested = true;
        notifyAll();
    }

    private ParallelTransformer owner;
    private Transform transform;
    private WriteRequest item;
    private boolean stopRequested;

}
