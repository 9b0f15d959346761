package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServiceRequest;

import java.io.PrintStream;
import java.util.Stack;

/**
 * Runs a FileSystemCompiler, dispatching service requests to a pool of
 * "Service Request" worker threads.
 */
public class FileSystemTaskRunner {

	/**
	 * Not read in this class; maxRequests in the options limits concurrency.
	 */
	public static int defaultThreads = 2;

	private FileSystemCompiler compiler;
	private CompileOptions options;
	private FileCursor filter;

	private int activeRequests;
	private Throwable failure;
	private boolean countOnly;
	private boolean logging;
	private PrintStream logStream;

	/**
	 * Idle workers shared by every runner in the process.
	 */
	private static Stack idleRequestThreads = new Stack<>();

	public FileSystemTaskRunner(FileSystemCompiler compiler,
			CompileOptions options) {
		this(compiler, options, null);
	}

	/**
	 * @param filter
	 *            if null, the compiler is run without a filter.
	 */
	public FileSystemTaskRunner(FileSystemCompiler compiler,
			CompileOptions options, FileCursor filter) {

		this.compiler = compiler;
		this.options = options;
		this.filter = filter;

		this.activeRequests = 0;
		this.countOnly = false;
		this.logging = false;
		this.logStream = null;
	}

	/**
	 * @return true if files are only counted, and the count is returned by
	 *         compile()
	 */
	public boolean isCountOnly() {
		return countOnly;
	}

	/**
	 * @return true if the visited files are logged
	 */
	public boolean isLogging() {
		return logging;
	}

	/**
	 * Runs the compiler and waits until all dispatched requests have finished.
	 *
	 * @return the file count in count-only mode, otherwise the compiler's total
	 */
	public Long compile(ServerConnection session)
			throws ConstructMetadata.ConstructMetadataException,
			FileSystemCompiler.ExTerminated {

		FileVisitor c = null;
		CountingConsumer countingConsumer = null;

		if (isCountOnly()) {

			countingConsumer = new CountingConsumer();
			c = countingConsumer;

		} else {

			c = new AssetVisitor(this, session, options);
		}

		if (isLogging()) {
			c = new PrintingConsumer(logStream, c);
		}

		// Set before running so the compiler works against this session.
		this.compiler.registerHandler(new SessionHolder(session));

		runCompiler(compiler, c, options, filter);

		// wait until all dispatched requests have finished
		awaitAll();

		if (countingConsumer != null) {
			return countingConsumer.getCount();
		}

		return this.compiler.getProcessedCount();
	}

	protected void runCompiler(FileSystemCompiler compiler, FileVisitor consumer,
			CompileOptions options, FileCursor filter)
			throws ConstructMetadata.ConstructMetadataException,
			FileSystemCompiler.ExTerminated {

		if (filter == null) {
			compiler.compile(consumer, options.source(), options.target());
		} else {
			compiler.compile(
					filter,
					consumer, options.source(),
					options.target());
		}
	}

	/**
	 * Waits for a free request slot, then hands the request to a worker thread.
	 *
	 * @param request
	 *            the request to run
	 */
	synchronized void dispatch(ServiceRequest request) {

		try {
			// A failure in an earlier request stops any further dispatch by rethrowing it to the
			// compiler's thread.
			if (failure != null) {
				throw failure;
			}

			// Blocks while maxRequests requests are running; release wakes it when a slot frees
			// up.
			while (activeRequests >= options.maxRequests()) {
				wait();
			}

			activeRequests++;
			// The slot is counted before the worker gets the request, so awaitAll cannot return
			// while it is still starting.
			acquireThread().assign(this, request);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	synchronized void release(RequestWorker requestWorker) {

		activeRequests--;

		// The worker goes back to the pool before the waiting dispatcher is woken, so that
		// dispatch can reuse it.
		recycleThread(requestWorker);
		// A single notify, because only one slot was freed.
		notify();
	}

	private synchronized void awaitAll() {
		try {
			while (activeRequests > 0) {
				wait();
			}
			if (failure != null) {
				throw failure;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	final synchronized void onRequestFailed(RequestWorker requestWorker,
			Throwable t) {
		// Only the first failure is kept; later ones are dropped.
		if (failure == null) {
			failure = t;
		}
		release(requestWorker);
	}

	/**
	 * Locks on the class, not the runner, so the shared pool is guarded across runners.
	 */
	private static synchronized RequestWorker acquireThread() {
		if (idleRequestThreads.isEmpty()) {
			RequestWorker r = new RequestWorker();
			Thread worker = new Thread(r, "Service Request");
			worker.start();
			return r;
		} else {
			return (RequestWorker) idleRequestThreads.pop();
		}
	}

	private static synchronized void recycleThread(RequestWorker requestWorker) {
		idleRequestThreads.push(requestWorker);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
