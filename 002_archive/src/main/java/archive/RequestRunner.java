package archive;

import arc.mf.client.ServiceRequest;

/**
 * Worker thread that sends one submitted chunk at a time, using the thread context of whoever
 * created it.
 */
public class RequestRunner implements Runnable {

    public RequestRunner() {
        this.running = true;
        this.pending = null;
        this.context = ContextHolder.getContext();
    }

    /**
     * Empty chunks are ignored and never woken for.
     */
    synchronized public void submit(WriteChunk aChunk) {
        if (aChunk.hasData() == false) {
            return;
        }
        this.pending = aChunk;
        notifyAll();
    }

    public WriteChunk getPending() {
        return this.pending;
    }

    public synchronized void run() {

        while (this.running) {
            if (this.pending == null) {
                try {
                    wait();
                } catch (Throwable t) {
                    // ignored.
                }
                continue;
            }

            ContextHolder.swapContext(this.context);
            try {
                // The pending chunk is cleared once the send returns or fails, and then the worker
                // goes back to the service pool. The context is cleared even if sending throws.
                try {
                    this.pending.send(this);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                this.pending = null;
                ServiceRequest.releaseWorker(this);
            } finally {
                ContextHolder.swapContext(null);
            }
        }
    }

    private boolean running;
    private WriteChunk pending;
    private ItemListener2 context;
}
