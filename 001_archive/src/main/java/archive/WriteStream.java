/*
 * Uploads written bytes in chunks. Each chunk fills a WriteRequest, and a full one goes to
 * ServiceRequest.startWriter to be sent by a ChunkWorker while writing continues. The in-flight
 * count and the first saved failure are shared with worker threads under this object's monitor.
 * close sends the final partial chunk, waits for every chunk, then posts server.io.write.finish
 * with the total size.
 */
package archive;

import arc.exception.TransientIOFailure;
import arc.mf.client.ServiceRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;

public class WriteStream extends OutputStream
{
    private ServerSession connection;
    private ServiceEndpoint endpoint;
    private byte[] singleByte;
    private long ticket;
    private long written;
    private int blockSize;
    private WriteRequest current;
    private int pendingChunks=0;
    private int chunkLimit;
    private Throwable failure=null;

    public WriteStream(ServerSession connection,ServiceEndpoint endpoint,long ticket,int blockSize,int chunkLimit)
    {
        this.connection=connection;
        this.endpoint=endpoint;
        this.singleByte=new byte[1];
        this.ticket=ticket;
        this.blockSize=blockSize;
        this.written=0L;
        this.chunkLimit=chunkLimit;
        
        this.current=new WriteRequest(this,this.connection,endpoint,this.ticket,this.written,this.chunkLimit);
    }

    // Accessors -----------------------------------------------------------------

    public long getTicket()
    {
        return ticket;
    }
    
    // OutputStream Implementation -----------------------------------------------
    
    @Override
    public void write(int octet) throws IOException
    {
        singleByte[0]=(byte) octet;
        
        write(singleByte,0,1);
    }

    @Override
    public void write(byte[] block,int offset,int length) throws IOException
    {
        while(length>0)
        {
            // Advances by however many bytes read took. E.g. if each chunk holds 4 bytes, one
            // holding 3 already, and read takes as many as fit, writing 5 sends after 1 byte and
            // again after 4 more.
            int written=current.read(block,offset,length);
            
            if (current.isFinished()==true)
            {
                // Mapping: a refused connection becomes TransientIOFailure, an IOException passes
                // through, and anything else becomes an IOException carrying only the message.
                try
                {
                    sendChunk(false);
                }
                catch(ConnectException e)
                {
                    throw new TransientIOFailure(e);
                }
                catch(IOException e)
                {
                    throw e;
                }
                catch(Throwable e)
                {
                    throw new IOException(e.getMessage());
                }
            }
            
            length-=written;
            offset+=written;
        }
    }
    
    private synchronized void sendChunk(boolean last) throws Throwable
    {
        if (failure!=null)
        {
            throw failure;
        }
        
        if (current==null)
        {
            return;
        }
        
        // An empty final chunk is just released; an empty non-final one is kept to receive more
        // bytes.
        if (current.hasData()==false)
        {
            if (last==true)
            {
                current.release();
                current=null;
            }
            
            return;
        }
        
        do
        {
            // blockSize caps the chunks in flight. E.g. with a limit of 2 and 2 in flight, this
            // waits until onChunkDone lowers the count to 1.
            if (pendingChunks<blockSize)
            {
                break;
            }
            
            wait();
        }
        while(true);
        
        // Counted before startWriter so a fast worker cannot push the count below zero; the valid
        // flag undoes the increment if starting throws.
        pendingChunks++;
        
        boolean valid=false;
        
        try
        {
            // Advanced before the next request is made, so that request's offset is the byte after
            // this chunk; e.g. after one 4-byte chunk, the next starts at 4.
            written+=current.getLength();
            
            ServiceRequest.startWriter(current);
            
            if (last==true)
            {
                current=null;
            }
            else
            {
                current=new WriteRequest(this,connection,endpoint,ticket,written,chunkLimit);
            }
            
            valid=true;
        }
        finally
        {
            if (valid==false)
            {
                pendingChunks--;
            }
        }
    }

    synchronized void onChunkDone(ChunkWorker worker)
    {
        pendingChunks--;
        // Relies on the worker keeping its request until send returns.
        worker.getPending().release();

        // Wakes both a sender waiting for a free slot and close waiting for all chunks.
        notifyAll();
    }

    final synchronized void onChunkFailed(ChunkWorker worker,Throwable failure)
    {
        if (this.failure==null)
        {
            this.failure=failure;
        }

        onChunkDone(worker);
    }
    
    private synchronized void awaitPending() throws Throwable
    {
        do
        {
            if (pendingChunks<=0)
            {
                break;
            }
            
            wait();
            
            // Checked after each wake, so close stops at the first failure instead of waiting for
            // the remaining chunks.
            if (failure!=null)
            {
                throw failure;
            }
        }
        while(true) ;
        
        if (failure!=null)
        {
            throw failure;
        }
    }

    @Override
    public void close() throws IOException
    {
        if (connection==null)
        {
            return;
        }

        try
        {
            sendChunk(true);
            awaitPending();

            // the final finish request occurs after the last chunk has been sent and
            // confirmed.

            ServerSession copy=connection.copySession(true);

            try
            {
                XmlStringWriter writer=new XmlStringWriter();

                writer.add("ticket",ticket);
                writer.add("size",written);

                copy.call(endpoint,"server.io.write.finish",writer.getResult());
            }
            finally
            {
                copy.disconnect(false);

                // Set in finally, so a failed finish still marks the stream closed. An exception
                // from sendChunk or awaitPending skips it, leaving close callable again.
                connection=null;
            }
        }
        catch(ConnectException e)
        {
            throw new TransientIOFailure(e);
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Throwable e)
        {
            throw new ServiceRequest.RequestIOException(e.getMessage(),e);
        }
    }
}
