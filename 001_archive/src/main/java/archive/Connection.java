/*
 * Abstracts a two-way link to a peer: its address, an input stream, an output stream,
 * progress-reporting message sends, flush, close and a read timeout. The default methods forward
 * to the abstract ones with the same arguments.
 */
package archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public interface Connection
{
    InetAddress getAddress();
    
    InputStream getInputStream();
    
    OutputStream openOutputStream(long offset);
    
    void sendMessage(ByteSink buffer,long size,boolean dump);
    
    void flush();
    
    void close() throws IOException;
    
    void setTimeout(int millis) throws SocketException;
    
    /** Same as openOutputStream (002's name). */
    default OutputStream getOutputStream(long offset)
    {
        return openOutputStream(offset);
    }
    
    /** Same as sendMessage (002's name). */
    default void configure(ProgressListener listener,long size,boolean dump)
    {
        sendMessage(listener,size,dump);
    }
    
    /** Same as flush (002's name). */
    default void finishWrite()
    {
        flush();
    }
}
