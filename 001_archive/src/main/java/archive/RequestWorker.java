package archive;

import arc.mf.client.ServiceRequest;

/**
 * Runs one assigned request at a time. Success calls release and failure calls onRequestFailed;
 * either way the request is closed afterwards.
 */
class RequestWorker implements Runnable{

	public RequestWorker()
	{
	}

	public synchronized void assign(
			FileSystemTaskRunner runner,
			ServiceRequest request){
		this.runner = runner;
		this.request = request;
		notify();
	}

	public synchronized void run()
	{
		while(this.running){

			// Wait for an assign
			while(this.request==null){
				try{
					// wait releases the monitor so assign can enter; the loop absorbs spurious
					// wakeups and interrupts.
					wait();
				}catch(Throwable t){
					;
				}
			}

			// Do the request
			try{
				this.request.execute();
				this.runner.release(this);
			}catch(Throwable t){
				this.runner.onRequestFailed(this,t);
			}finally{
				try{
					this.request.close();
				}catch(Throwable t){	
				}
			}

			// Clear
			this.request = null;
		}
	}

	private FileSystemTaskRunner runner = null;
	private boolean running = true;

	// Assigned by runner at the time it wakes us up
	private ServiceRequest request = null;
}
