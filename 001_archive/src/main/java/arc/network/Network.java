package arc.network;

import archive.ByteSink;
import archive.ChunkedInputReader;
import archive.ChunkedOutputStream;
import archive.Connection;
import archive.CopyMonitor;
import archive.DimeFieldWriter;
import archive.DimeMessage;
import archive.DimePart;
import archive.DimeReader;
import archive.HttpMessageParser;
import archive.MessageReader;
import archive.PlainMessageReader;
import archive.StreamUtils;
import arc.http.Http;
import arc.http.HttpRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/**
 * Static factory class used to create instances of message readers for given
 * formats.
 */
public class Network {
	
	// ------------------------------------------------------------------------
	// Class scoped fields
	
	/** URL used in HTTP requests */
	private static String httpUrl = null;	
	
	// ------------------------------------------------------------------------
	// Static methods

	/**
	 * Creates a new plain message reader.
	 * 
	 * @param is The stream of data to read.
	 */
	public static MessageReader newMessageReader (InputStream is) {

		return new PlainMessageReader (is);
	}

	/**
	 * Creates a new DIME message reader.
	 * 
	 * @param is The stream of data to read.
	 */
	public static MessageReader newDimeReader (DataInputStream is) {

		return new DimeReader (is);
	}

	/**
	 * Reads an HTTP header and returns a reader for the message that follows.
	 * <p>
	 * This relies on certain characteristics of a correctly formatted HTTP-SVC
	 * message. In particular, it relies on the value of the Content-Type field
	 * in the HTTP header.
	 * 
	 * @param is
	 *            The input stream to read from.
	 */
	public static MessageReader readHttpMessage (InputStream is) {
		// The inner block turns SSL and socket exceptions into ExIO. The outer block passes every
		// throwable on undeclared.
		try {
		try {

			// Read the HTTP header, throw if no data available
			ChunkedInputReader in = new ChunkedInputReader(is);
			
			HttpRequest hdr = HttpMessageParser.parse(in);
			if (hdr == null)
				throw new Network.ExIO(
						"No HTTP data available.");

			// Access to the message body
			if (!hdr.hasNextEntity())
				throw new Exception (
						"HTTP-SVC reply missing message content.");

			MessageReader reader ;
			
			// Check the content type; a reply without one is read as a plain message stream
			if ("application/dime".equalsIgnoreCase (hdr.getHeader ("Content-Type"))) {
				reader = newDimeReader (new DataInputStream (hdr.nextEntity()));
			} else {
				reader = newMessageReader (hdr.nextEntity());
			}

			// Configure to close when done - if requested
			String conn = hdr.getHeader ("Connection");
			// A reply with no Connection header is treated like "close", so the reader closes the
			// stream when it ends.
			if ((conn == null)
					|| conn.equalsIgnoreCase ("close")) {
				reader.setCloseOnEnd (true);
			}
			
			return reader;

		} catch (SSLException sex) {
			// Convert SSL exceptions into IO exceptions
			throw new Network.ExIO (sex.getMessage());
		} catch (SocketException sex2) {
			// Capture socket exception.
			throw new Network.ExIO (sex2.getMessage());
		} 
		} catch (Throwable t) {
			throw rethrow (t);
		}
	}
	
	/**
	 * Size on the wire: for each part, a 16-byte header, the UTF-8 name and the data. For example,
	 * parts named "a" and unnamed, with lengths 100 and 50, give 16+1+100 + 16+50 = 183. A part of
	 * unknown length (-1) makes the result Integer.MAX_VALUE. A name that fails to encode adds
	 * nothing.
	 */
	public static long messageSize (DimeMessage dm) {
		long size = 0;
		
		for (Iterator it = dm.parts(); it.hasNext();) {
			DimePart dp = (DimePart) it.next();
			
			if (dp.getLength() == -1)
				return Integer.MAX_VALUE;
			size += 16;
			
			if (dp.getName() != null) {
				try {
					size += dp.getName().getBytes ("UTF-8").length;
				} catch (Throwable t) {
				}
			}
			size += dp.getLength();
		}
		
		return size;
	}
	
	public static void setHttpUrl (String url) {
		Network.httpUrl = url;
	}

	/**
	 * Send a form as part of a HTTP request.
	 * 
	 * @param dst - The host to target. Note that this value should not be enclosed in [ ].
	 * @param port - Port number to connect to.
	 * @param protocol - Protocol to use: 1 for HTTP, 2 for HTTPS.
	 * @param useProxy - Whether the request goes through an HTTP proxy.
	 * @param user - Username for proxy authentication.
	 * @param password - Password for proxy authentication.
	 * @param cookie - A cookie to be sent with the message.
	 * @param conn - Where to make the connection.
	 * @param dmsg - DIME message to send.
	 * @param imgsnk Sink for image data, or null for normal DIME transfer.
	 * @param monitor Used to monitor progress of the message upload.
	 */
	public static void sendHttpMessage (String dst, int port, int protocol, 
            boolean useProxy, String user, String password, String cookie,
            Connection conn, DimeMessage dmsg, ByteSink imgsnk, CopyMonitor monitor) {
		try {
		try {
			// Determine the URL to send to
			//
			String url;
			// Both protocols post to the same httpUrl; protocol only picks the scheme in the
			// request line.
			switch (protocol)
			{
				case 1:	// HTTP
					url = Network.httpUrl;
					break;
				case 2:	// HTTPS
					url = Network.httpUrl;
					break;
				default:
					throw new Exception ("Invalid HTTP protocol: " + protocol);
			}

			// Check the url
			if (url == null)
				throw new Exception (
						"Cannot send messages via HTTP. HTTP URL not initialized.");
			
			long imgln = messageSize (dmsg);
			
			OutputStream outRaw = conn.openStream (imgln + 128);

			// Create the HTTP header
			PrintStream out = new PrintStream (outRaw);
			// The header goes out first. writeMessageTo then writes the body straight to outRaw,
			// not through out.
			out.print (buildPostHeader (protocol, dst, port, url,
			                                          useProxy, user, password,
			                                          cookie, imgln));

			writeMessageTo (conn, outRaw, dmsg, imgsnk, monitor);

		} catch (SSLException sex) {
			// Convert SSL exceptions into IO exceptions
			throw new Network.ExIO (sex.getMessage());
		} catch (SocketException sex2) {
			// Capture socket exception.
			throw new Network.ExIO (sex2.getMessage());
		}
		} catch (Throwable t) {
			// Catch any exceptions
			throw rethrow (t);
		}
	}
	
	/**
	 * Build the header to issue the request. 
	 * 
	 * @param protocol
	 * @param dst
	 * @param port
	 * @param url
	 * @param useProxy
	 * @param user
	 * @param password
	 * @param cookie
	 * @param contentLength
	 * @return HTTP header as a string
	 */
	private static String buildPostHeader (int protocol, String dst, int port,
	                                       String url, boolean useProxy, String user,
	                                       String password, String cookie, long contentLength) {
		// Build the initial header portion
		String msg = "POST ";

		if (protocol == 1)
			msg += "http://";
		else
			msg += "https://";

		// An address containing ':' is taken as an IPv6 literal and bracketed. For example, "::1"
		// with port 443 becomes "[::1]:443".
		if (dst.contains (":")) {
			dst = "[" + dst + "]";
		}
		
		msg += dst +  ":" + port + url + " HTTP/1.1\r\n";

		msg += "Host: " + dst + ":" + port + "\r\n";
		msg += "User-Agent: Mediaflux/3.0\r\n";
		msg += "Connection: keep-alive\r\n";
		msg += "Keep-Alive: 300\r\n";
		
		// Proxy headers are sent only through a proxy, and Proxy-Authorization only when a user is
		// given.
		if (useProxy) {
			msg += "Proxy-Connection: keep-alive\r\n";
			if (user != null) {
				String auth = Http.createAuthToken (null, user, password);
				msg += "Proxy-Authorization: Basic " + auth + "\r\n";
			}
		}
		if (cookie != null) {
			msg += "Cookie: " + cookie + "\r\n";
		}
		msg += "Content-Type: application/mflux\r\n";
		// This is messageSize, so a part of unknown length makes it Integer.MAX_VALUE.
		msg += "Content-Length: " + contentLength + "\r\n";

		// Done with the request headers
		msg += "\r\n";

		return msg;
	}
	
	/**
	 * Writes a DIME message to a connection with no special treatment of image data.
	 * 
	 * @param conn
	 * @param dmsg
	 * @param monitor
	 */
	public static void writeMessage (Connection conn, DimeMessage dmsg, CopyMonitor monitor) throws IOException {
		
		// Writes with no image sink, so every part goes straight into the stream. The stream is
		// sized by messageSize alone.
		writeMessageTo (conn, conn.openStream(messageSize(dmsg)), dmsg, null, monitor);
	}
	
	/**
	 * Writes a DIME message to the given stream. When an image sink and a
	 * connection are given, parts after the first are sent through the sink.
	 * 
	 * @param conn
	 * @param imageDataOutputStream
	 * @param dmsg
	 * @param imgsnk
	 * @param monitor
	 */
	public static void writeMessageTo (Connection conn, OutputStream imageDataOutputStream, DimeMessage dmsg, ByteSink imgsnk, CopyMonitor monitor) throws IOException {
		
		// Write out the parts
		try {
		
		// The header holds 1+1+8+4+2 = 16 bytes. It is reused for every part, and each field is
		// rewritten each time.
		byte[] hdr = new byte[16];
		int position = 0;
		// This count falls by one per part, so the last part gets 0. For example, three parts
		// write 2, 1 and 0.
		int parts = dmsg.partCount()-1;

		for (Iterator it = dmsg.parts();it.hasNext();) {
			DimePart dp = (DimePart) it.next();
			
			// Build up the flags
			byte bFlags = 0;
			// Type code 2 sets the low flag bit.
			if (dp.getTypeCode() == 2)
				bFlags |= (byte) 1;

			// The values
			long lng = dp.getLength();
			
			byte[] bytName;
			if (dp.getName() == null) 
				bytName = null;
			else 
				bytName = dp.getName().getBytes ("UTF-8");
			
			// Write out the header then the data
			
		
				// Write out the fields; each write returns the next offset
				int offset = DimeFieldWriter.writeByte (hdr, 0, (byte) 1);
				offset = DimeFieldWriter.writeByte (hdr, offset, bFlags);
				offset = DimeFieldWriter.writeLong (hdr, offset, lng);
				offset = DimeFieldWriter.writeInt (hdr, offset, parts--);
				
				if (bytName == null)
					DimeFieldWriter.writeShort (hdr, offset, (short) 0);
				else
					DimeFieldWriter.writeShort (hdr, offset, (short) bytName.length);
				
				// Write the header
				imageDataOutputStream.write (hdr, 0, 16);
				
				// Finally write the name - if we have one
				if (bytName != null) {
					imageDataOutputStream.write (bytName, 0, bytName.length);
				}
			
				// Parts after the first of known length go through the image sink when there is one
				if (position++ >= 1 && lng != -1 &&
						imgsnk != null && conn != null) {
					
					// Flushes the header and name before the sink part begins, so they stay ahead
					// of the data.
					imageDataOutputStream.flush();
					
					conn.beginPart (imgsnk, lng, true);
					try {
						InputStream dis = dp.getSource();
						StreamUtils.copy (dis, imageDataOutputStream, lng, monitor);
						imageDataOutputStream.flush();
					} finally {
						// The part is ended even if the copy fails.
						conn.endPart();
						if (imgsnk != null) {
							imgsnk.writeIndex (0);
						}
					}
				} else if (lng == -1) {
					// Data of unknown length is chunked so the receiver can find where it ends.
					ChunkedOutputStream cout = new ChunkedOutputStream (imageDataOutputStream);
					dp.writeTo (cout, monitor);
					cout.finish();
				} else {
					dp.writeTo (imageDataOutputStream, monitor);
				}
			
			// Release the source for this part
			dp.release();
		}						
		
		imageDataOutputStream.flush();
		
		
		} finally {
			// The message is closed even when writing fails.
			dmsg.close();
		}
	}

	/**
	 * Throws the given throwable without having to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
