/*
 * Holds a host and port, readable only through getters.
 */
package archive;

public class ServiceEndpoint
{
    private String host;
    private int port;
    
    public String getHost()
    {
        return host;
    }
    
    public int getPort()
    {
        return port;
    }
}
