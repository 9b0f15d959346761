package archive;

import java.io.BufferedReader;

/**
* A StreamPump reads lines from a reader and
* sends each line to a sink for printing.
*/
public class StreamPump implements Runnable {
	private SyncLinePrinter sink;
	private BufferedReader reader;

	private boolean finished;

	public StreamPump(BufferedReader reader, SyncLinePrinter sink) {
		this.reader = reader;
		this.sink = sink;
		this.finished = false;
	}
	
	/**
	 * Blocks until run has read the reader to its end; an interruption is swallowed and the wait
	 * resumes.
	 */
	public synchronized void awaitFinished() {
		while (!finished) {
			try {
				wait();
			} catch (Throwable ignored) {
			}
		}
	}

	public void run() {
		WorkerThread.currentThread().setName("OutputSink");

		try {
			String inputLine = reader.readLine();

			while (inputLine != null) {
				sink.printLine(inputLine);
				inputLine = reader.readLine();
			}

			// Only reached on a clean end of input; if reading fails, waiters on awaitFinished are
			// never woken.
			markFinished();
		} catch (Throwable ignored) {
		}
	}
	
	private synchronized void markFinished() {
		finished = true;
		this.notify();
	}
}
