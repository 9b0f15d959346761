/*
 * Contract for opening a Connection2 to a remote address and port, either directly or through a
 * proxy with credentials, using the given SSLContext when the secure flag is set. Failures surface
 * as ExConnect, which may carry a cause, or as IOException.
 */
package arc.network.transport;

import archive.Connection2;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public abstract interface TransportLayer {
   public abstract Connection2 connect(InetAddress aInetAddress, int aPort, boolean aIsSecure, SSLContext aSSLContext)
      throws TransportLayer.ExConnect, IOException;

   public abstract Connection2 connectViaProxy(String aProxyNetworkAddress, int aProxyPort, InetAddress remoteInetAddress, int aRemotePort, String aProxyServerUsername, String aProxyServerPassword, boolean aIsSecure, SSLContext aSSLContext)
      throws TransportLayer.ExConnect, IOException;

   public static class ExConnect extends Exception {
      public ExConnect(String aMessage) {
         super(aMessage);
      }

      public ExConnect(String aMessage, Throwable aCause) {
         super(aMessage, aCause);
      }
   }
}
