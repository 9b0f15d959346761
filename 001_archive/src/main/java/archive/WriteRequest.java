/*
 * Holds one chunk of an upload: bytes collected into a pooled buffer, plus the ticket and the
 * stream offset of the chunk's first byte. send runs on a ChunkWorker. It posts the chunk with
 * server.io.write over a copy of the session, then reports done or failed back to the owning
 * WriteStream.
 */
package archive;

import arc.mf.client.ServiceRequest;

public class WriteRequest
{
    private WriteStream stream;
    private ServerSession connection;
    private ServiceEndpoint endpoint;
    private long ticket;
    private long offset;
    private PooledBuffer buffer;
    private Throwable failure;

    public WriteRequest(WriteStream stream,ServerSession connection,ServiceEndpoint endpoint,long ticket,long offset,int size)
    {
        this.stream=stream;
        this.connection=connection;
        this.endpoint=endpoint;
        this.ticket=ticket;
        this.offset=offset;
        // Capacity is the size argument; release hands the buffer back, and a second release does
        // nothing.
        this.buffer=ServiceRequest.getBufferPool().allocate(size);
        this.failure=null;
    }

    public boolean isFinished()
    {
        return buffer.isFull();
    }

    public boolean hasData()
    {
        if (buffer.getPosition()==0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public int getLength()
    {
        return buffer.getPosition();
    }

    public int read(byte[] block,int offset,int size)
    {
        return buffer.fill(block,offset,size);
    }

    public synchronized void send(ChunkWorker worker)
    {
        // An empty chunk makes no call but still reports done, so the stream's in-flight count
        // stays balanced.
        if (!hasData())
        {
            stream.onChunkDone(worker);

            return;
        }

        try
        {
            ServerSession connection=this.connection.copySession(true);

            try
            {
                XmlStringWriter writer=new XmlStringWriter();

                writer.add("ticket",this.ticket);
                writer.add("offset",this.offset);

                ByteArrayInput input=new ByteArrayInput(buffer.getData(),0,buffer.getPosition());

                connection.call(endpoint,"server.io.write",writer.getResult(),input,null);

                buffer.setPosition(0);

                stream.onChunkDone(worker);
            }
            finally
            {
                // Runs on success and on failure, so the session copy is given back in both cases.
                connection.disconnect(false);
            }
        }
        catch(Throwable e)
        {
            // Any throwable, including one from the write call, is kept and passed to the stream,
            // which rethrows the first one it gets.
            this.failure=e;

            stream.onChunkFailed(worker,e);
        }
    }
    
    public void release()
    {
        if (buffer==null)
        {
            return;
        }
        
        buffer.release();
        buffer=null;
    }
}
