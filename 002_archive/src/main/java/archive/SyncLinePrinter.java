package archive;

import java.io.PrintStream;

/**
* Prints synchronized lines to an output stream.
*/
public class SyncLinePrinter {
	private PrintStream out;
	
	public SyncLinePrinter(PrintStream out) {
		this.out = out;
	}
	
	/**
	 * Synchronized and flushed so lines from concurrent callers never interleave.
	 */
	public synchronized void printLine(String line) {
		out.println(line);
		out.flush();
	}
}
