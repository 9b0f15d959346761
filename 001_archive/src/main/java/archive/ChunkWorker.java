/*
 * Runs one chunk upload at a time on its own thread. submit stores a request and wakes the loop in
 * run, which sends it under the context captured on the constructing thread and then calls
 * ServiceRequest.releaseWriter with itself. submit and run share this object's monitor, and run
 * gives it up only inside wait, so a submit blocks while a send is under way.
 */
package archive;

import arc.mf.client.ServiceRequest;

public class ChunkWorker implements Runnable
{
    private boolean running;
    private WriteRequest pending;
    private Listener context;

    public ChunkWorker()
    {
        this.running=true;
        this.pending=null;
        // Read on the creating thread and rebound on the worker thread before each send.
        this.context=ContextHolder.getCurrent();
    }

    public synchronized void submit(WriteRequest request)
    {
        if (!request.hasData())
        {
            return;
        }
        
        this.pending=request;

        notifyAll();
    }

    public WriteRequest getPending()
    {
        return pending;
    }

    @Override
    public synchronized void run()
    {
        while(running==true)
        {
            if (pending==null)
            {
                try
                {
                    wait();
                }
                catch(Throwable throwable)
                {
                }

                continue;
            }

            ContextHolder.setCurrent(context);

            try
            {
                try
                {
                    pending.send(this);
                }
                catch(RuntimeException e)
                {
                    e.printStackTrace();
                }
                // Cleared only after send returns, so callbacks made during the send, such as
                // WriteStream.onChunkDone, can still read getPending.
                pending=null;

                ServiceRequest.releaseWriter(this);
            }
            finally
            {
                // unbind the worker thread from the context once the chunk is done

                ContextHolder.setCurrent(null);
            }
        }
    }
}
