package arc.http;

import archive.AppDirs;
import archive.BoundedPartStream;
import archive.CountingInputStream;
import archive.DescribedInputStream;
import archive.FileReadStream;
import archive.FileUtils;
import archive.FileWriteStream;
import archive.NameValuePair2;
import archive.ResponseStream;
import archive.StringByteBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

public class MultipartFormInputStream {
	
	/**
		Parses the parts from the input stream, splitting them into in-memory and file 
		parts. File parts are saved in temporary files and added to the fileParts
		vector, except the one that reaches the attachment limit, which is streamed
		from the remaining input with no copying.
		In memory parts can be retrieved as name/value pairs.
	*/
	public MultipartFormInputStream(DescribedInputStream stream, String boundary, int attachmentLimit, long expectedStreamLength) throws MultipartFormInputStream.ExSyntax, MultipartFormInputStream.ExUnexpectedEndOfForm, IOException {
		// Subtracting 2 from the expected length accounts for the two bytes consumed beyond the
		// body lines; the boundary line in the body is the header value prefixed with "--".
		parseParts(stream, "--" + boundary, attachmentLimit, expectedStreamLength - 2);
	}
	
	/*
		Returns the in memory parts, or null if there are none.
	*/
	public Collection getInMemoryParts() {
		return inMemoryParts;
	}

	/*
		Returns the vector of file parts, or null if there are none.
	*/
	public Vector getFileParts() {
		return fileParts;
	}
	
	private void parseParts(InputStream stream, String boundary, int attachmentLimit, long expectedStreamLength)
			throws MultipartFormInputStream.ExSyntax, MultipartFormInputStream.ExUnexpectedEndOfForm, IOException {

		int totalAttachments = 0;
		
		CountingInputStream countingStream = new CountingInputStream(stream);

		// readLine returns null for an empty line, so one leading blank line is tolerated before
		// the first boundary; a second null means the form has no content at all.
		String lineBuffer = readLine(countingStream);
		if (lineBuffer == null) { // skip a leading empty line
			lineBuffer = readLine(countingStream);
		}
		if (lineBuffer == null) {
			throw new MultipartFormInputStream.ExUnexpectedEndOfForm();
		}

		while (true) {
			String name = null;
			String filename = null;
			// Header lines are read until the first empty line, which readLine reports as null and
			// which separates the headers from the part body.
			while ((lineBuffer = readLine(countingStream)) != null) {
				int strikePosition;
				int delPos;

				if ((strikePosition = lineBuffer.indexOf(':')) == -1)
					throw new MultipartFormInputStream.ExSyntax("Missing key delimiter ':' in :" + lineBuffer);
				String mpKey = lineBuffer.substring(0, strikePosition);
				// A header written as "Key:" with nothing after the colon makes charAt read one
				// past the end and throw StringIndexOutOfBoundsException rather than ExSyntax.
				if (lineBuffer.charAt(strikePosition + 1) == ' ')
					strikePosition++;
				String mpValue = lineBuffer.substring(strikePosition + 1);
				// The lowercased string is discarded, so the name search below runs on the line
				// with its original case.
				lineBuffer.toLowerCase();
				if (mpKey.equalsIgnoreCase("content-disposition")) {
					if ((delPos = lineBuffer.indexOf("name=\"")) == -1)
						throw new MultipartFormInputStream.ExSyntax("content-disposition is missing name=\"name\":" + lineBuffer);
					delPos += "name=\"".length();
					int delPos2 = lineBuffer.indexOf("\"", delPos);
					if (delPos2 == -1)
						throw new MultipartFormInputStream.ExSyntax("content-disposition name is missing closing quote:" + lineBuffer);
					name = lineBuffer.substring(delPos, delPos2);
				} else if (mpKey.equalsIgnoreCase("Content-Type")) {
					// A Content-Type header is what marks a part as a file; its value, for example
					// "application/pdf", becomes the stored name of the part.
					filename = lineBuffer.substring("Content-Type".length() + 1).trim();
				}
			}
			
			// A header block with no content-disposition name ends parsing without reading a
			// closing boundary.
			if (name == null) {
				break; // done
			}
			// The attachment that reaches the limit is streamed and ends the parsing
			boolean tooManyAttachments = false;
			if (filename != null) {
				// The counter only grows for file parts, so with a limit of 3 the third attachment
				// is streamed; a limit of zero or less is never reached and every file goes to a
				// temp file.
				tooManyAttachments = (++totalAttachments) == attachmentLimit;
			}
			// The remaining length handed to a streamed part is the expected length minus the
			// bytes already consumed through the counting stream.
			storePart(filename, name, countingStream, boundary, tooManyAttachments, expectedStreamLength - countingStream.totalLength());
			if (tooManyAttachments) {
				break;
			}
			
			// After the boundary, "--" marks the end of the form; any other first byte is taken as
			// '\r' and one more byte, the '\n', is consumed before the next headers.
			int strike0 = countingStream.read();
			if (strike0 == -1)
				throw new MultipartFormInputStream.ExSyntax("Unexpected end of stream");
			if (strike0 == '-') {
				// A single '-' followed by another byte continues the loop without consuming a
				// newline.
				if (countingStream.read() == '-')
					break;
			} else {
				countingStream.read(); // reads the \n
			}
		}
	}
	
	/*
		Add the part to a Vector (if it's an attachment) or inMemoryParts (otherwise).
	*/
	private void storePart(String filename, String name, InputStream countingStream, String boundary, boolean tooManyAttachments, long remainingStreamLength)
			throws MultipartFormInputStream.ExSyntax, IOException {
		if (filename == null) {
			storeInMemory(name, countingStream, boundary);
		} else {
			if (tooManyAttachments) {
				storeStreamed(filename, countingStream, boundary, remainingStreamLength);
			} else {
				storeToTempFile(filename, countingStream, boundary);
			}
		}
	}
	
	private void storeInMemory(String name, InputStream stream, String boundary) throws MultipartFormInputStream.ExSyntax, IOException {
		final StringByteBuffer value = new StringByteBuffer(128);
		copyUntilBoundary(stream, value, boundary, true);
		if (inMemoryParts == null) {
			inMemoryParts = new Vector(8);
		}
		// In-memory values are kept in arrival order, and duplicate names are added as separate
		// pairs.
		inMemoryParts.add(new NameValuePair2(name, value.decode()));
	}
	
	
	private void storeToTempFile(String filename, InputStream stream, String boundary) throws MultipartFormInputStream.ExSyntax, IOException {
		File fileAttachment = File.createTempFile("mpf", ".tmp", AppDirs.getTmpDir());
		boolean sawBoundary;
		
		try {
			final OutputStream out = new BufferedOutputStream(new FileWriteStream(fileAttachment), 1024);
			try {
				// The stream is closed in finally so the temp file can be deleted even when
				// copying throws.
				sawBoundary = copyUntilBoundary(stream, out, boundary, false);
			} finally {
				out.close();
			}
			// When no bytes were copied the file is deleted and set to null, and no part
			// is added for it.
			if (!sawBoundary) {
				FileUtils.deleteFile(fileAttachment);
				fileAttachment = null;
				return;
			}
		} catch (Throwable t) {
			FileUtils.deleteFile(fileAttachment);
			throw t;
		}
		
		FileReadStream fis = new FileReadStream(fileAttachment);
		fis.setDeleteOnClose(true);
		fis.setName(filename);
		
		addPart(fis);
	}
	
	private void storeStreamed(String filename, InputStream stream, String boundary, long remainingStreamLength) {
		// The attachment that reaches the limit is not copied; it reads the remaining bytes of the stream
		final BoundedPartStream sp = new BoundedPartStream(stream, boundary, remainingStreamLength);
		sp.setName(filename);
		
		addPart(sp);
	}
	
	/**
		Add this part to the fileParts vector
	*/
	private void addPart(final DescribedInputStream p) {
		if (fileParts == null) {
			fileParts = new Vector();
		}
		fileParts.add(p);
	}
	
	/**
		Reused line buffer
	*/
	private StringBuffer lineBuffer = new StringBuffer(128);
	
	/**
		Using the reused line buffer, read the next line into the lineBuffer.
		Return the line or null if it is zero length.
	*/
	private String readLine(InputStream is) throws IOException {
		lineBuffer.setLength(0);
		ResponseStream.readLine(is, lineBuffer);
		final String res = lineBuffer.toString();
		// An empty line and end of stream both come back as null, so callers cannot tell them
		// apart.
		return res.length()==0 ? null : res;
	}

	/**
		Write the stream bytes to the output until the boundary is encountered.
		Returns whether any bytes were copied.
	*/
	public static boolean copyUntilBoundary(InputStream countingStream, OutputStream out, String boundary, boolean storeBody) throws MultipartFormInputStream.ExSyntax, IOException {
		
		final byte[] boundarybytes = boundary.getBytes("US-ASCII");
		final byte[] mpb = new byte[boundarybytes.length];
		int mpbLen = 0;
		// A CR or LF is held back instead of written, because a boundary is preceded by CRLF and
		// that pair belongs to the delimiter, not the body.
		final byte[] nextBoundaryBytes = new byte[] { (byte)'\r',  (byte)'\n' };
		int unsureNewlineAggregatedByteCount = 0;
		boolean bytesWereCopied = false;
		
		boolean finished = false;
		while (!finished) {
			// Bytes are read one at a time into mpb at the current match position, so mpb holds
			// exactly the matched boundary prefix plus the new byte.
			if (countingStream.read(mpb, mpbLen, 1) == -1) {
				throw new MultipartFormInputStream.ExSyntax("Unexpected end of stream");
			}

			// Any CR or LF breaks a partial boundary match, since the boundary text itself
			// contains neither.
			if ((mpb[mpbLen] == nextBoundaryBytes[0]) || (mpb[mpbLen] == nextBoundaryBytes[1])) {
				// Possible newline before a boundary

				if (mpbLen > 0) {
					// flush possible newline accumulated before the partial boundary match
					if (unsureNewlineAggregatedByteCount > 0) out.write(nextBoundaryBytes, 0, unsureNewlineAggregatedByteCount);
					unsureNewlineAggregatedByteCount = 0;
					bytesWereCopied = true;
					out.write(mpb, 0, mpbLen);
				}

				if (mpb[mpbLen] == nextBoundaryBytes[0]) {
					// It's indeed possible new line
					if (unsureNewlineAggregatedByteCount > 0) out.write(nextBoundaryBytes, 0, unsureNewlineAggregatedByteCount);
					unsureNewlineAggregatedByteCount = 1;
				} else if (unsureNewlineAggregatedByteCount == 1) {
					// Then '\n', but the '\r' was ambiguous
					unsureNewlineAggregatedByteCount = 2;
				} else if (unsureNewlineAggregatedByteCount == 0) {
					// there is no unsure newline yet, simply copy.
					out.write(mpb, mpbLen, 1);
				} else { // 2
					// the mpb was '\n' and unsureNewlineAggregatedByteCount is not zero
					if (unsureNewlineAggregatedByteCount > 0) out.write(nextBoundaryBytes, 0, unsureNewlineAggregatedByteCount);
					out.write(mpb, mpbLen, 1);
					unsureNewlineAggregatedByteCount = 0;
				}

				// reset to no bytes compared in boundary
				mpbLen = 0;
			} else if (mpb[mpbLen] == boundarybytes[mpbLen]) {
				if (++mpbLen == boundarybytes.length) {
					// end of boundary
					finished = true;
				}
			} else {
				// no longer in boundary

				// flush possible newline accumulated
				if (unsureNewlineAggregatedByteCount > 0) out.write(nextBoundaryBytes, 0, unsureNewlineAggregatedByteCount);
				unsureNewlineAggregatedByteCount = 0;

				// write the partial boundary match and the current byte to the destination
				bytesWereCopied = true;
				// Writing mpbLen+1 bytes flushes the failed prefix and the mismatching byte
				// together, for example "--ab" then 'x' gives 5 bytes.
				out.write(mpb, 0, ++mpbLen);
				mpbLen = 0;
			}
		}
		// Held newline bytes still pending when the boundary completes are dropped, so the CRLF
		// before the boundary never reaches the output.
		return bytesWereCopied;
	}
	
	private Vector inMemoryParts = null;
	private Vector fileParts = null;

	/**
		The form data does not follow the multipart syntax.
	*/
	public static class ExSyntax extends Exception {
		public ExSyntax(String message) {
			super(message);
		}
	}

	/**
		The form ended before its first boundary.
	*/
	public static class ExUnexpectedEndOfForm extends Exception {
		public ExUnexpectedEndOfForm() {
			super("Unexpected end of multipart form");
		}
	}
	
}
