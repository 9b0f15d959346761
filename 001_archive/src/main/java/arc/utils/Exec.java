/*
 * Runs an external process to completion. It closes the process's input, then hands its output and
 * error streams to two pumps on pooled threads that both write into one LineWriter over the log.
 * It waits for the exit code and then for both pumps before returning the exit status.
 */
package arc.utils;

import archive.LineWriter;
import archive.PooledThread;
import archive.Placeholder;
import archive.StreamPump;
import archive.ThreadPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Waits for an external process while copying its output and error streams to a log.
*/
public class Exec
{
	private static String[] arguments;
	private static Placeholder[] handlers = null;

	public static int runProcess(Process process, PrintStream log) throws IOException
	{
		// Stays 1 when anything throws before waitFor returns, so a failure reads as a nonzero
		// status.
		int status = 1;
		// Closing stdin first gives the process end of input instead of leaving it waiting for
		// data that never comes.
		process.getOutputStream().close();		
		InputStream outputStream = process.getInputStream();
		InputStream errorStream = process.getErrorStream();
		
		try
		{
			// drain stdout and stderr on pooled threads into the same writer
			LineWriter out = new LineWriter(log);
			StreamPump outPump = new StreamPump(new BufferedReader(new InputStreamReader(outputStream)), out);
			StreamPump errPump = new StreamPump(new BufferedReader(new InputStreamReader(errorStream)), out);
			PooledThread pt1 = ThreadPool.obtain();
			PooledThread pt2 = ThreadPool.obtain();
			pt1.execute(outPump);
			pt2.execute(errPump);

			// Both pumps must already be draining here, since a process that fills an undrained
			// pipe buffer can block forever.
			status = process.waitFor();

			outPump.awaitDone();
			errPump.awaitDone();
		}
		catch (Throwable e)
		{
			// With a null log the error is swallowed silently and the status set so far is
			// returned.
			if (log != null)
			{
				e.printStackTrace(log);
			}
		}
		finally
		{
			try { outputStream.close(); } catch (Throwable e1) { }
			try { errorStream.close(); } catch (Throwable e1) { }
		}
		
		return status;
	}
}
