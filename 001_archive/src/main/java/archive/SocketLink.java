/*
 * Wraps a connected socket as a Connection. Reads go through a buffered input stream. Writes go
 * through a buffered stream layered on a ProgressOutputStream, whose begin and detach calls
 * bracket the progress reporting for each message.
 */
package archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketLink implements Connection
{
    private InetAddress address;
    private Socket socket;
    private InputStream input;
    private ProgressOutputStream writer;
    private OutputStream output;

    public SocketLink(Socket socket,InetAddress address,int port) throws IOException
    {
        this.socket=socket;
        this.address=address;

        input=new BufferedInputStream(this.socket.getInputStream());
        writer=new ProgressOutputStream(this.socket.getOutputStream());
        // Buffering sits above the progress stream, so progress sees bytes only as the buffer
        // passes them down toward the socket.
        output=new BufferedOutputStream(writer);
    }

    @Override
    public InputStream getInputStream()
    {
        return input;
    }

    @Override
    public InetAddress getAddress()
    {
        return address;
    }

    @Override
    public OutputStream openOutputStream(long offset)
    {
        // The offset is ignored; every call returns the same stream.
        return output;
    }

    @Override
    public void sendMessage(ByteSink buffer,long progress,boolean flush)
    {
        writer.begin(buffer,progress,flush);
    }

    @Override
    public void flush()
    {
        writer.detach();
    }

    @Override
    public void close() throws IOException
    {
        if (socket!=null)
        {
            socket.close();

            // Nulling the socket makes a second close a no-op.
            socket=null;
        }
    }

    @Override
    public void setTimeout(int millis) throws SocketException
    {
        socket.setSoTimeout(millis);
    }
}
