package arc.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Resolves host names to their addresses; a lookup of all addresses may be bounded by a timeout.
 */
public class HostAddress {

   public static InetAddress resolve(String aHost) throws ExHostUnknown {
      try {
         return InetAddress.getByName(aHost);
      } catch (UnknownHostException e) {
         throw new ExHostUnknown(aHost);
      }
   }

   /**
    * Returns every address of the host. A timeout (milliseconds) of 0 or less waits for the lookup
    * however long it takes; otherwise the lookup runs on its own thread and is given up after the
    * timeout.
    */
   public static List resolve(int aTimeout, final String aHost) throws ExHostUnknown {
      FutureTask lookup = new FutureTask(() -> InetAddress.getAllByName(aHost));

      try {
         InetAddress[] lAddresses;

         if (aTimeout <= 0) {
            lookup.run();
            lAddresses = (InetAddress[]) lookup.get();
         } else {
            Thread fThread = new Thread(lookup, "Host lookup: " + aHost);
            fThread.setDaemon(true);
            fThread.start();
            lAddresses = (InetAddress[]) lookup.get(aTimeout, TimeUnit.MILLISECONDS);
         }
         return new ArrayList(Arrays.asList(lAddresses));
      } catch (Exception e) {
         lookup.cancel(true);
         throw new ExHostUnknown(aHost);
      }
   }

   /**
    * The host name could not be resolved (or not within the timeout).
    */
   public static class ExHostUnknown extends Exception {
      public ExHostUnknown(String aHost) {
         super("Unknown host: " + aHost);
      }
   }
}
