package archive;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class PrintOutput extends BaseOutput {

	/**
	 * Construct a new print output handler to wrap up the given output stream.
	 */
	public PrintOutput(OutputStream out) {
		// Uses a 1024-byte buffer by default.
		this(out, 1024);
	}

	/**
	 * Construct a new print output handler to wrap up the given output stream.
	 */
	
	public PrintOutput(OutputStream out, int bSize) {
		out_ = new PrintStream(new DelegatingOutputStream(new BufferedOutputStream(out, bSize)));
	}

	
	public void write(String s) {
		// Output is buffered: nothing reaches the wrapped stream until the buffer fills or flush()
		// is called.
		out_.print(s);
	}

	
	public void flush() {
		out_.flush();
	}

	private PrintStream out_;
}
