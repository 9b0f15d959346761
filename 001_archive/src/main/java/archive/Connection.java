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
}
