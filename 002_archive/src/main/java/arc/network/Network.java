/*
 * Frames a list of content streams into a binary message and writes it to a Connection. The
 * message goes out either raw through send, or after an HTTP POST header through sendMessage.
 * readReply turns an HTTP reply back into a packet reader. Each part goes out as a 16-byte header,
 * its UTF-8 name and its body, and messageSize counts exactly that layout. setHttpUrl must be
 * called before sendMessage can succeed.
 */
package arc.network;

import archive.ByteCodec;
import archive.DimeReader;
import archive.PacketReader;
import archive.StreamList;
import archive.ContentStream;
import archive.MessageReader;
import archive.ResponseStream;
import archive.ResponseDrainer;
import archive.ChunkedOutputStream2;
import archive.StreamUtils;
import archive.CopyMonitor;
import archive.Connection;
import arc.http.Http;
import arc.http.HttpRequest;
import archive.ProgressListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;

import javax.net.ssl.SSLException;

public class Network {
   /**
    * Request path placed after host and port, shared by every caller in this JVM; while it is
    * null, sendMessage fails.
    */
   private static String httpUrl = null;

   public static PacketReader wrapStream(InputStream aInputStream) {
      return new MessageReader(aInputStream);
   }

   public static PacketReader wrapDataStream(DataInputStream aDataInputStream) {
      return new DimeReader(aDataInputStream);
   }

   /**
    * Returns a reader over the reply's first part. A null response becomes ExIO, while a response
    * with no part raises a plain Exception that escapes undeclared through sneakyThrow.
    */
   public static PacketReader readReply(InputStream aInputStream) throws Network.ExIO, SocketTimeoutException {
      PacketReader         lPacketReader;

      try {
         try {
            HttpRequest fResponse = ResponseDrainer.readResponse(new ResponseStream(aInputStream));

            if (fResponse == null) {
               throw new Network.ExIO("No HTTP data available.");
            } else if (!fResponse.hasNextPart()) {
               throw new Exception("HTTP-SVC reply missing message content.");
            } else {
               // A reply without a Content-Type header is read as a plain message stream.
               if ("application/dime".equalsIgnoreCase(fResponse.getHeader("Content-Type"))) {
                  lPacketReader = wrapDataStream(new DataInputStream(fResponse.nextPart()));
               } else {
                  lPacketReader = wrapStream(fResponse.nextPart());
               }

               String lConnHeader = fResponse.getHeader("Connection");

               // A missing Connection header counts as close, so the reader is flagged to close
               // when done; keep-alive or any other value leaves that flag unset.
               if (lConnHeader == null || lConnHeader.equalsIgnoreCase("close")) {
                  lPacketReader.setCloseWhenDone(true);
               }

               return lPacketReader;
            }
         } catch (SSLException e) {
            throw new Network.ExIO(e.getMessage());
         } catch (SocketException e) {
            throw new Network.ExIO(e.getMessage());
         }
      } catch (Throwable lUndeclared) {
         throw sneakyThrow(lUndeclared);
      }
   }

   /**
    * Per part, counts 16 header bytes, the UTF-8 length of its name and its body length. A part
    * named "ab" with 100 bytes adds 16 + 2 + 100 = 118, and an empty list gives 0. If encoding the
    * name fails, the name is left out of the count.
    */
   public static long messageSize(StreamList aStreamList) {
      long lMessageSize = 0L;
      Iterator fPartIterator = aStreamList.iterator();

      while (fPartIterator.hasNext()) {
         ContentStream fPart = (ContentStream) fPartIterator.next();

         // A single part of unknown length (-1) makes the total unknowable, so Integer.MAX_VALUE
         // is returned at once.
         if (fPart.getLength() == -1L) {
            return 2147483647L;
         }

         long lPartSize = 16L;

         if (fPart.getName() != null) {
            try {
               lPartSize += fPart.getName().getBytes("UTF-8").length;
            } catch (Throwable e) {
            }
         }

         lPartSize += fPart.getLength();
         lMessageSize += lPartSize;
      }
      return lMessageSize;
   }

   public static void setHttpUrl(String aHttpUrl) {
      httpUrl = aHttpUrl;
   }

   /**
    * Protocol 1 means http and 2 means https. Any other value, or an unset URL, fails before
    * anything is written.
    */
   public static void sendMessage(String aHost, int aHttpPort, int aHttpProtocol, boolean aImmediate, String aUsername, String aPassword, String aCookie, Connection aFlexibleConnection, StreamList aPartList, ProgressListener aTransCallback, CopyMonitor aSink) {
      try {
         try {
            String lUrl;

            switch (aHttpProtocol) {
               case 1:    // HTTP
                  lUrl = httpUrl;

                  break;
               case 2:    // HTTPS
                  lUrl = httpUrl;

                  break;
               default:
                  throw new Exception("Invalid HTTP protocol: " + aHttpProtocol);
            }

            if (lUrl == null) {
               throw new Exception("Cannot send messages via HTTP. HTTP URL not initialized.");
            }

            long lContentLength = messageSize(aPartList);
            // The stream is requested for the message size plus 128. The header goes through a
            // PrintStream over that same stream, ahead of the parts.
            OutputStream fOutputStream = aFlexibleConnection.getOutputStream(128L + lContentLength);
            PrintStream lBufferedOutput = new PrintStream(fOutputStream);
            lBufferedOutput.print(buildRequestHeader(aHttpProtocol, aHost, aHttpPort, lUrl, aImmediate, aUsername, aPassword, aCookie, lContentLength));
            writeMessage(aFlexibleConnection, fOutputStream, aPartList, aTransCallback, aSink);
         } catch (SSLException e) {
            throw new Network.ExIO(e.getMessage());
         } catch (SocketException e) {
            throw new Network.ExIO(e.getMessage());
         }
      } catch (Throwable lUndeclared) {
         throw sneakyThrow(lUndeclared);
      }
   }

   /**
    * Builds an absolute-form request line whose scheme comes from the protocol (1 is http,
    * anything else https). Header lines each end in CRLF, and a final blank line closes the block.
    */
   private static String buildRequestHeader(int aHttpProtocol, String aHost, int aHttpPort, String aAuxUrl, boolean aImmediate, String aUsername, String aPassword, String aCookie, long aContentLength)
   {
      String lHeader = "POST ";

      if (aHttpProtocol == 1) {
         lHeader = lHeader + "http://";
      } else {
         lHeader = lHeader + "https://";
      }

      if (aHost.contains(":")) {
         aHost = "[" + aHost + "]";
      }

      lHeader = lHeader + aHost + ":" + aHttpPort + aAuxUrl + " HTTP/1.1\r\n";
      lHeader = lHeader + "Host: " + aHost + ":" + aHttpPort + "\r\n";
      lHeader = lHeader + "User-Agent: Mediaflux/3.0\r\n";
      lHeader = lHeader + "Connection: keep-alive\r\n";
      lHeader = lHeader + "Keep-Alive: 300\r\n";

      // Proxy headers, and Basic proxy credentials when a username is given, are sent only when
      // aImmediate is set.
      if (aImmediate) {
         lHeader = lHeader + "Proxy-Connection: keep-alive\r\n";

         if (aUsername != null) {
            lHeader = lHeader + "Proxy-Authorization: Basic " + Http.createAuthToken(null, aUsername, aPassword) + "\r\n";
         }
      }

      if (aCookie != null) {
         lHeader = lHeader + "Cookie: " + aCookie + "\r\n";
      }

      lHeader = lHeader + "Content-Type: application/mflux\r\n";
      // This is the messageSize value, so a part of unknown length sends Integer.MAX_VALUE here.
      lHeader = lHeader + "Content-Length: " + aContentLength + "\r\n";
      lHeader = lHeader + "\r\n";
      return lHeader;
   }

   /**
    * Writes the framed message with no HTTP header and no progress listener.
    */
   public static void send(Connection aChannel, StreamList aPartList, CopyMonitor aSink) throws IOException {
      OutputStream fOutputStream = aChannel.getOutputStream(messageSize(aPartList));

      writeMessage(aChannel, fOutputStream, aPartList, null, aSink);
   }

   /**
    * Writes the parts in list order and closes each one after writing it. The whole list is closed
    * in the finally block, even when a write fails.
    */
   public static void writeMessage(Connection aConnection, OutputStream aMediaChannel, StreamList aPartList, ProgressListener aProgressListener, CopyMonitor aSink) throws IOException {
      try {
         byte[] lHeaderBuffer = new byte[16];
         int lPartNo = 0;
         // Counts down the parts still to follow, so three parts carry 2, 1 and 0, and 0 marks the
         // last part.
         int lPartsLeft = aPartList.getPartCount() - 1;
         Iterator fPartIterator = aPartList.iterator();

         while (fPartIterator.hasNext()) {
            int lPos = 0;
            ContentStream fPart = (ContentStream) fPartIterator.next();

            byte lFlags = 0;

            // Compression type 2 sets bit 0x1 of the flags byte.
            if (fPart.getCompression() == 2) {
               lFlags = (byte) (lFlags | 0x1);
            }

            long lLength = fPart.getLength();
            byte[] lData;

            if (fPart.getName() == null) {
               lData = null;
            } else {
               lData = fPart.getName().getBytes("UTF-8");
            }

            // The header holds a byte of value 1, the flags byte, the length as a long, the
            // parts-left count as an int and the name length as a short, which together fill 16
            // bytes. A null name is written as length 0.
            lPos = ByteCodec.writeByte(lHeaderBuffer, 0, (byte) 1);
            lPos = ByteCodec.writeByte(lHeaderBuffer, lPos, lFlags);
            lPos = ByteCodec.writeLong(lHeaderBuffer, lPos, lLength);
            lPos = ByteCodec.writeInt(lHeaderBuffer, lPos, lPartsLeft--);

            if (lData == null) {
               ByteCodec.writeShort(lHeaderBuffer, lPos, (short) 0);
            } else {
               ByteCodec.writeShort(lHeaderBuffer, lPos, (short) lData.length);
            }

            aMediaChannel.write(lHeaderBuffer, 0, 16);

            if (lData != null) {
               aMediaChannel.write(lData, 0, lData.length);
            }

            // Progress is reported only for parts after the first that have a known length, and
            // only when both a listener and a connection are given. The header is flushed before
            // the connection is configured with the body length.
            if (lPartNo >= 1 && lLength != -1L && aProgressListener != null && aConnection != null) {
               aMediaChannel.flush();
               aConnection.configure(aProgressListener, lLength, true);

               try {
                  StreamUtils.copy(fPart.getStream(), aMediaChannel, lLength, aSink);
                  aMediaChannel.flush();
               } finally {
                  // Runs even if the copy fails.
                  aConnection.finishWrite();

                  if (aProgressListener != null) {
                     aProgressListener.onStart(0);
                  }
               }
            } else if (lLength == -1L) {
               // A body of unknown length is written through a chunked stream, and finish ends it
               // before the next part's header.
               ChunkedOutputStream2 lChunkedStream = new ChunkedOutputStream2(aMediaChannel);
               fPart.writeTo(lChunkedStream, aSink);
               lChunkedStream.finish();
            } else {
               fPart.writeTo(aMediaChannel, aSink);
            }

            fPart.close();
            lPartNo++;
         }

         aMediaChannel.flush();
      } finally {
         aPartList.close();
      }
   }

   // Rethrows any throwable, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T {
      throw (T) aThrown;
   }

   /**
    * Network based exception.
    */
   public static class ExIO extends IOException {
      public ExIO() {

      }

      public ExIO(String msg) {
         super(msg);
      }
   }

   /**
    * End of Stream exception.
    */
   public static class ExEOS extends ExIO {
      public ExEOS () {
         super ("Unexpected end of stream");
      }
   }

   /**
    * Corrupt messages from the network.
    */
   public static class ExCorrupt extends Exception {
   }
}
