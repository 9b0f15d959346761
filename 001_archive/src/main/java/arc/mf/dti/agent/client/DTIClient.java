package arc.mf.dti.agent.client;

import arc.xml.xpath.XPath;
import archive.ResponseDrainer;
import archive.ResponseStream;
import archive.XmlElement;
import archive.XmlStringWriter;
import arc.http.HttpRequest;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client-side class to connect to DTI agent.
 */
public class DTIClient {
	
	// -------------------------------------------------------------------------
	// Fields
	
	private int port;
	
	// -------------------------------------------------------------------------
	// Constructors
	
	public DTIClient (int port) {
		
		this.port = port;
	}
	
	// -------------------------------------------------------------------------
	// Invocation methods
	
	/**
	 * Posts an Http request to the server. Then obtains the response, parse the
	 * results, returns the <result />.
	 * 
	 * @param name The service name.
	 * @return The result element of the reply.
	 */
	public XmlElement invoke (String name) {
		
		return invokeWithArgs (name,null);
	}
	
	/**
	 * Posts an Http request to the server with given arguments. Then obtains
	 * the response, parse the results, returns the <result />.
	 * 
	 * @param name The service name.
	 * @param argsValue The service arguments, or null if none.
	 * @return The result element of the reply.
	 */
	public XmlElement invokeWithArgs (String name, String argsValue)  {
		
		// Any failure, checked or not, leaves this method unchanged through rethrow, so callers
		// see the original exception without it being declared.
		try {
		// Build request into buffer
		String body = buildRequestXml (name, argsValue);
		
		// Send request, parse the reply
		XmlElement reply = sendRequest (body).findElement ("reply");

		
		// Check for errors - if so, throw one
		if (reply == null)
			throw new Exception ("Protocol error: missing 'reply' element");

		// An error reply raises ExServiceError with the agent's version, error class and message;
		// only other replies reach the result lookup.
		if (reply.selectValue ("@type").equals ("error"))
			throwServiceError (reply);

		// Extract the result element
		
		return reply.findElement ("result");
		} catch (Throwable t) { throw rethrow (t); }
	}
	
	/**
	 * Opens a new connection to localhost for each call and closes it before returning. Failures
	 * are printed, then rethrown unchanged.
	 */
	public XmlElement sendRequest (String request) {
	
		try {
			
		// Connect to the server and send the request; report any trouble
		//
		Socket socket ;
		try { 
			socket = new Socket(); 
			socket.connect (new InetSocketAddress("localhost",port));

		try
		{
			// Send the request
			byte[] trimmmedBytes = request.getBytes ("UTF-8");
			byte[] httpHeaderBytes = buildPostHeader (port, "/__svc__", trimmmedBytes.length);

			OutputStream connOut = socket.getOutputStream();
			
			connOut.write (httpHeaderBytes);
			connOut.write (trimmmedBytes);
		

			
			// Load up the response
			
			XmlDoc doc = new XmlDoc();
			// A null header means the agent sent nothing back.
			HttpRequest hdr = ResponseDrainer.readResponse (new ResponseStream (socket.getInputStream()));
			if (hdr == null)
				throw new Exception ("No HTTP response from agent");

			String cntType = hdr.getHeader ("Content-Type");
			// This is a substring test, so a value such as "text/xml; charset=UTF-8" is accepted.
			if (!cntType.contains ("text/xml"))
				throw new Exception ("Unexpected content type: " + cntType);
			
			
			doc.parse (new InputStreamReader (hdr.nextPart(), "UTF-8"));

			return doc.getDocument();
		}
		finally {

			// The socket closes only after parsing, because the body is read straight from its
			// stream.
			socket.close();
		}
		} catch (Throwable thrown) {
			System.out.println ("Error: " + thrown.getMessage());
			thrown.printStackTrace();
			
			throw thrown;
		}
		} catch (Throwable t) { throw rethrow (t); }
	}
	
	private static byte[] buildPostHeader (int port, String path, int len) {

		String msg = "POST http://localhost";

		msg +=  ":" + port ;
		msg += path + " HTTP/1.1\r\n";

		msg += "Host: localhost:" + port + "\r\n";

		msg += "User-Agent: Mediaflux/3.0\r\n";

		msg += "Content-Type: text/xml\r\n";

		msg += "Content-Length: " + len + "\r\n";


		// Done with the request headers
		msg += "\r\n";

		return msg.getBytes();		
	}

	
	// -------------------------------------------------------------------------
	// Private methods
	
	/**
	 * Takes the service name, and optional service arguments and build up
	 * the service request.
	 * 
	 * @param name The service name.
	 * @param argsValue The service arguments, or null if none.
	 * @return The request as XML text.
	 * @throws IOException
	 */
	private String buildRequestXml (String name, String argsValue) throws IOException {

		// Compose the request
		XmlStringWriter w = new XmlStringWriter();
		w.startElement ("request");
		// argsValue, when given, is written as the content of the service element, inside request.
		w.startElement ("service", new String[] { "name", name });
		
		if (argsValue != null)
			w.writeText (argsValue,false);
		
		w.endElement();
		w.endElement();
		
		return w.getResult();
	}

	/**
	 * Interpret a <reply type="error"> message from the server.
	 * 
	 * @param reply The reply element.
	 * @throws DTIClient.ExServiceError
	 * @throws ExSyntaxError
	 * @throws XPath.ExInvalid
	 */
	private void throwServiceError (XmlElement reply) 
		throws DTIClient.ExServiceError, ExSyntaxError, XPath.ExInvalid {

		String rootVersion = reply.selectValue ("server/version");
		String errorClass = reply.selectValue ("error");
		String errorMessage = reply.selectValue ("message");
		throw new DTIClient.ExServiceError (rootVersion, errorClass, errorMessage);
	}

	/**
	 * The agent answered with an error reply: its version, the error's class and message.
	 */
	public static class ExServiceError extends Exception {

		public ExServiceError (String version, String errorClass, String message) {
			// For example, version "4.1", class "E" and message "bad" give "E: bad [agent version
			// 4.1]".
			super (errorClass + ": " + message + " [agent version " + version + "]");
		}
	}

	/**
	 * Throws the given throwable without having to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
		// The cast is erased, so the original throwable is thrown unchanged. The return type lets
		// callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
