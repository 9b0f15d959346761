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
	 * Blocks until run has stopped reading the reader; an interruption is swallowed and the wait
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

		} catch (Throwable ignored) {
		} finally {
			// Reached on a clean end of input and when reading fails, so waiters on awaitFinished
			// are always woken.
			markFinished();
		}
	}
	
	private synchronized void markFinished() {
		finished = true;
		this.notify();
	}
}
