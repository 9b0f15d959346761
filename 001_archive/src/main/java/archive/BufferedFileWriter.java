package archive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class BufferedFileWriter implements TextWriter
{
	private RandomAccessFile file;
	private long markPosition;
	private byte[] buffer;
	private int bufferLength;
	private long bytesWritten;
	private Charset charset;
	
	//start at the beginning of the file
	public BufferedFileWriter(File fout) throws IOException {
		this(fout, "utf-8");
	}
	
	/**
	 * @param fout
	 * @param charset
	 * @throws IOException
	 */
	//start at the beginning of the file
	public BufferedFileWriter(File fout, String charset) throws IOException {
		// An existing file is cut to zero length, so earlier content never shows after new writes.
		boolean truncate = false;
		if (fout.exists())
			truncate = true;
			
		this.file = new RandomAccessFile(fout, "rw");
		if (truncate) {
			this.file.setLength(0);
		}
		
		//start with no position set
		this.markPosition = -1;

		//hold up to 1k worth of data
		this.buffer = new byte[1024];
		this.bufferLength = 0;
		
		//we have not written any bytes yet
		this.bytesWritten = 0;
		this.charset = Charset.forName(charset);
	}

	public void write(String value) throws IOException {
		ByteBuffer bbuf = this.charset.encode(value);
		// Only the first limit bytes of the backing array hold encoded data, so the array length
		// alone cannot be trusted.
		writeBytes(bbuf.array(), bbuf.limit());
	}
	
	/**
	 * If there is any data in the buffer, this method will clear the buffer and write the
	 * data to the file.
	 */
	private void flushBuffer() throws IOException {
		if (this.bufferLength == 0) {
			return;
		}

		this.file.write(this.buffer, 0, this.bufferLength);
		// bytesWritten counts bytes actually sent to the file, not bytes held in the buffer.
		this.bytesWritten += this.bufferLength;
		this.bufferLength = 0;
	}

	private void writeBytes(byte[] bytes, int length) throws IOException {
		if (length > this.buffer.length) {
			//clear the buffer
			flushBuffer();

			//write this chunk out without buffering it
			this.file.write(bytes, 0, length);
			this.bytesWritten += length;
			return;
		}
		else if (length > this.buffer.length - this.bufferLength) {
			//flush the buffer so we have room to put this new data in
			flushBuffer();
		}

		//add this data into the buffer
		System.arraycopy(bytes, 0, this.buffer, this.bufferLength, length);
		this.bufferLength += length;
	}

	/**
	 * Clear out the buffer and the file, then continue writing from the beginning.
	 */
	public void reset() throws IOException {
		//clear out the buffer
		this.bufferLength = 0;

		//clear out the file itself
		this.file.setLength(0);
		this.file.seek(0);
	}
	
	public void close() throws IOException {
		// The buffer must be flushed before closing, or the last buffered bytes are lost.
		flushBuffer();
		this.file.close();
	}
}
