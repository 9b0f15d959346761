package archive;

import arc.http.Http;
import arc.http.HttpRequest;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Parses the response status line and the following header information. The
 * response status line and response headers are read from the stream; non-error
 * responses have their body left on the stream for streaming users to read.
 * 
 */
public class HttpMessageParser {

	/**
	 * Parse the HTTP response status line and following headers from the
	 * stream. If an error response is found, will immediately process the error
	 * response by reading the response body and throwing an exception. If
	 * suceeds, leaves the body on the stream.
	 * 
	 * @return the response, or null if the end of the stream is reached on
	 *         reading the start of the line.
	 */
	
	public static HttpRequest parseResponse(ChunkedInputReader in) {

		/* Use catch-all exceptions. */
		try {
			in.startLine();

			/* Get the status line from the stream. */
			if (!in.hasLine()) {
				// End of stream before the status line yields null rather than an exception.
				return null;
			}

			/* HTTP/1.0 200 OK */
			String ver_str = in.readToken();
			// For "HTTP/1.1 404 Not Found" this gives ver_str "HTTP/1.1", code_str "404" and
			// val_str "Not Found".
			String code_str = in.readToken();
			String val_str = in.readRestOfLine();

			// The version is checked before the code and value, so a missing first token fails
			// first, with EOFException.
			HttpVersion version = parseVersion(ver_str);

			/* Check the validity of the status code. */
			int status_code = 0;
			if (code_str == null) {
				throw new Exception("Expected HTTP response of the form: " +
					"'HTTP/<version> <status code> <status value>': " +
					"missing status code.");
			}
			/* Check the validity of the status value. */
			if (val_str == null) {
				throw new Exception("Expected HTTP response of the form: " +
					"'HTTP/<version> <status code> <status value>': " +
					"missing status value.");
			}

			try {
				status_code = Integer.parseInt(code_str);
			} catch (Throwable t) {
				throw new Exception("Expected HTTP response of the " +
					"form: 'HTTP/<version> <status code> " +
					"<status value>': status code is not an integer. " +
					"Found '" + code_str + "'");
			}

			/* Parse out the headers; will do till terminating carriage return. */
			Vector headers = parseHeaders(in);
			// headers is null when the status line is directly followed by the blank line.
			HttpRequest response = new HttpRequest(0, 0, null, null,
				version, headers, in);

			/* Interpret based on the status code. */
			switch (status_code) {
			/* Return OK. */
			case 200:
				/* OK */
				return response;
				/* Proxy Authentication Required */
			case 407:
				// For 407 only the reason phrase is reported, and the body is left unread on the
				// stream.
				throw new Http.ExProxyAuthenticationRequired(val_str);
			default:
				/* Error */
				String body = readBody(response, in);
				throw new Http.ExError(Integer.parseInt(code_str),
					val_str, body);
			}

		} catch (Throwable t) {
			// Checked exceptions leave this method unwrapped even though none are declared.
			throw sneakyThrow(t);
		}
	}

	
	private static String readBody(HttpRequest response,
		ChunkedInputReader in)
	throws IOException {

		// A body is read only when both the length and the content type are known. Otherwise the
		// exception carries null.
		if (response.getContentLength() == -1) {
			/* No content length therefore no body. */
			return null;
		}
		if (response.getContentType() == null) {
			/* No content type therefore no body. */
			return null;
		}

		/* Content encoding might not be specified. */
		String charEnc = response.getContentCharset();
		BufferedReader reader;
		// With no charset given, the platform default decoding applies.
		if (charEnc == null) {
			reader = new BufferedReader(new InputStreamReader(
				new BoundedInputStream(in.getInputStream(),
					response.getContentLength())));
		} else {
			reader = new BufferedReader(new InputStreamReader(
				new BoundedInputStream(in.getInputStream(),
					response.getContentLength()),
				charEnc));
		}

		StringBuffer buffer = new StringBuffer();
		String line = null;
		// readLine drops line terminators, so the lines of the body are joined with no separator.
		while ((line = reader.readLine()) != null) {
			buffer.append(line);
		}
		return buffer.toString();
	}

	private static HttpVersion parseVersion(String ver_str) {
		/* Use exceptions. */
		try {
			/* Check the validity of the HTTP version of the response. */
			if (ver_str == null) {
				throw new EOFException();
			}
			// "HTTP/1.0" gives "1.0" after the last slash, then major 1 and minor 0. Non-numeric
			// parts raise NumberFormatException.
			int slash = ver_str.lastIndexOf('/');
			if (slash == -1) {
				throw new Exception("Expected HTTP version token. " +
					"Found '" + ver_str + "'");
			}
			ver_str = ver_str.substring(slash + 1);
			slash = ver_str.indexOf('.');

			/* From here on, if there is a problem chances
			 * are it will be a syntax problem. */
			if (slash == -1) {
				throw new Exception("Expected HTTP version token. " +
					"Found '" + ver_str + "'");
			}

			/* Store the HTTP version. */
			return new HttpVersion(
				Integer.parseInt(ver_str.substring(0, slash)),
				Integer.parseInt(ver_str.substring(slash + 1)));

		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Parses out the HTTP headers from the 'in' stream. These are virtually
	 * identical to those for the HTTP request.
	 */
	private static Vector parseHeaders(ChunkedInputReader in)
	throws IOException {

		/* Process the headers and wait for double CRLF. */
		Vector headers = null;

		/* Will return the headers vector if there exist any or null. */
		while (in.hasLine()) {
			// "Content-Type: text/xml" gives the name "Content-Type" and the value "text/xml". If
			// the first token has no colon, as in "Host : x", the next token is dropped and the
			// name is kept whole. In "Name:value" the name ends at the first colon and the text
			// after it starts the value.
			String nam_str = in.readToken();
			String val_str = null;
			String rest = null;

			int colon = nam_str.indexOf(':');
			if (colon == -1) {
				/* Discard the next token. */
				in.readToken();
			} else {
				rest = nam_str.substring(colon + 1);
				nam_str = nam_str.substring(0, colon);
			}

			/* Value will go to end of line. */
			val_str = in.readRestOfLine();
			if (rest != null && rest.length() > 0) {
				val_str = val_str == null ? rest : rest + " " + val_str;
			}
			if (headers == null) {
				headers = new Vector(8);
			}
			headers.add(new NameValuePair(nam_str, val_str));
		}
		return headers;
	}

	/** Rethrows the given throwable without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
