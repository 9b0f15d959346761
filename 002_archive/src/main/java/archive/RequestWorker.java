package archive;

import arc.mf.client.ServiceRequest;

/**
 * Worker that runs one ServiceRequest at a time. It waits for submit(), executes the request,
 * reports success or failure to its CompileTask, always closes the request, then waits again.
 */
class RequestWorker implements Runnable {

    private CompileTask owner;
    private boolean running;
    private ServiceRequest currentRequest;

    public RequestWorker() {
	owner = null;
	running = true;
	currentRequest = null;
    }

    public synchronized void submit(CompileTask owner, ServiceRequest sr) {
	this.owner = owner;
	currentRequest = sr;
	notify();
    }

    @Override
    public synchronized void run() {
	while (running) {
	    if (currentRequest == null) {
		try {
		    wait();
		} catch (Throwable e) {
		}
		continue;
	    }
	    try {
		currentRequest.execute();
		owner.assetFinished(this);
	    } catch (Throwable e) {
		owner.fail(this, e);
	    } finally {
		try {
		    currentRequest.close();
		} catch (Throwable e) {
		}
	    }
	    currentRequest = null;
	}
    }
}
