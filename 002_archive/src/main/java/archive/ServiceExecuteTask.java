/*
 * Runs one server service call as an agent task. doWork opens a session on the agent's route,
 * sends an optional input item, and invokes the service; it then either extracts a returned
 * archive into the output or copies the returned stream to the output file. The phase, the
 * progress counters and the server task's id are shared between the worker thread, the listener
 * objects and callers of writeDetailsXml, and most of their accessors lock the task. The
 * connection reports the server task's generation and id through onProgress, which lets abort
 * start a thread that asks the server to abort the remote task.
 */
package archive;

import arc.archive.ArchiveRegistry;
import arc.mf.client.ServerClient;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.task.Task;
import arc.xml.XmlDocMaker.ExNoRootNode;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ServiceExecuteTask extends Task implements ProgressListener, TaskListener2 {

	private String name;
	private String description;
	private String service;
	private XmlElement args;
	private boolean decompress;
	private boolean overwrite;
	private boolean readOnly;
	private String input;
	private File output;
	private long uploadedCount;
	/**
	 * Package-visible because TransferProgressListener adds upload deltas to it directly.
	 */
	long uploadedSize;
	private long uploadTotalSize;
	private long downloadedCount;
	private long downloadedSize;
	private long downloadTotalSize;
	private long decompressedCount;
	private long decompressedSize;
	/**
	 * Hold FinishCallback and ExecuteCallback objects for onCompleted and onFailed; each list is
	 * cleared after one pass.
	 */
	private List finishCallbacks;
	private List cleanupCallbacks;
	/**
	 * Generation and id of the server-side task, both null until the connection first reports them
	 * through onProgress; abort and writeDetailsXml treat null as no remote task known yet.
	 */
	private Integer generator = null;
	private Long sequence = null;
	/**
	 * Moves from PREPARING through SENDING or EXECUTING, to RECEIVING when output arrives, and
	 * ends at COMPLETE, ABORTED or FAILED.
	 */
	private TaskPhase phase = TaskPhase.PREPARING;
	private int statusWaitTime;
	/**
	 * Latest state pushed by ServiceStateListener; stays null when statusWaitTime is not positive.
	 */
	private TaskInfo serviceState = null;
	private XmlElement result = null;

	public ServiceExecuteTask(String taskId, String name, String description, String service,
			XmlElement args, String input, File output, boolean decompress, boolean overwrite,
			boolean readOnly, int statusWaitTime) {
		// ServerServiceExecuteCommand passes the agent name as taskId; every counter starts at
		// zero.
		super(null, "service.execute", taskId);
		this.name = name;
		this.description = description;
		this.service = service;
		this.args = args;
		this.decompress = decompress;
		this.overwrite = overwrite;
		this.readOnly = readOnly;
		this.statusWaitTime = statusWaitTime;
		this.input = input;
		this.output = output;
		this.uploadedCount = 0L;
		this.uploadedSize = 0L;
		this.uploadTotalSize = 0L;
		this.downloadedCount = 0L;
		this.downloadedSize = 0L;
		this.downloadTotalSize = 0L;
		this.decompressedCount = 0L;
		this.decompressedSize = 0L;
	}

	@Override
	public synchronized void writeDetailsXml(XmlWriter w, boolean xc) throws ExNoRootNode {
		if (sequence != null) {
			// generator is read only when sequence is set, because onProgress assigns both
			// together.
			w.writeElement("sequence", new String[] { "generator", generator.toString() }, sequence);
		}
		if (phase != null) {
			w.writeElement("phase", phase.name());
		}
		if (name != null) {
			w.writeElement("name", name);
		}
		if (description != null) {
			w.writeElement("description", description);
		}
		if (input != null) {
			w.writeElement("input", input);
		}
		if (output != null) {
			w.startElement("output");
			FileInfoWriter.write(w, output);
			w.endElement();
		}
		w.startElement("progress");
		if (input != null) {
			w.startElement("uploaded");
			w.writeLongElement("count", uploadedCount);
			w.writeLongElement("size", new String[] { "of", String.valueOf(this.uploadTotalSize) },
					uploadedSize);
			w.endElement();
		}
		if (this.serviceState != null) {
			w.startElement("service", new String[] { "name", this.serviceState.getType() });
			w.writeDateElement("start-time", this.serviceState.getStartTime());
			w.writeDoubleElement("duration", this.serviceState.getExecTime());
			w.writeLongElement("completed", this.serviceState.getCompletedCount());
			w.writeLongElement("failed", this.serviceState.getFailedCount());
			w.writeLongElement("total", this.serviceState.getTotalTime());
			w.endElement();
		}
		if (output != null) {
			w.startElement("downloaded");
			w.writeLongElement("count", downloadedCount);
			w.writeLongElement("size", new String[] { "of", String.valueOf(this.downloadTotalSize) },
					downloadedSize);
			w.endElement();
			w.startElement("decompressed");
			w.writeLongElement("count", decompressedCount);
			w.writeLongElement("size", decompressedSize);
			w.endElement();
		}
		w.endElement();
		if (this.result != null) {
			w.startElement("result");
			w.writeNode(this.result, false);
			w.endElement();
		}
	}

	/**
	 * Called by ByteCountListener as returned bytes are read, both for plain copies and for
	 * archive extraction.
	 */
	final synchronized void addDownloadedBytes(long s) {
		downloadedSize += s;
	}

	private synchronized void incrementDownloadedCount() {
		downloadedCount++;
	}

	private void prepareSession(ServerConnection session) {
	}

	synchronized void setServiceState(TaskInfo state) {
		this.serviceState = state;
	}

	synchronized void setPhase(TaskPhase phase) {
		this.phase = phase;
	}

	/**
	 * Lets abortRemote stop retrying once the local task has ended.
	 */
	private synchronized boolean isPhaseFinished() {
		return phase.isTerminal();
	}

	@Override
	protected void doWork() {
		try {
			// The session comes from the route registered under the task's name and is closed in
			// the finally block below on every path.
			ServerConnection session = RoutingTable.getSession(this.getName());
			try {
				super.setState(TaskState2.RUNNING);
				prepareSession(session);
				ContentItem item = null;
				if (input != null) {
					item = ServerClient.open(input);
					// The item's length becomes the of total reported for the uploaded size.
					uploadTotalSize = item.getLength();
				}
				SingleStreamSink sink = null;
				if (output != null) {
					sink = new SingleStreamSink();
				}
				ConnectionSettings cs = new ConnectionSettings();
				// With the task as handler, the server task's generation and id reach onProgress,
				// which throws Task.ExAborted once an abort has been requested.
				cs.setHandler(this);
				// Status polling is attached only for a positive wait time.
				if (statusWaitTime > 0) {
					cs.setListenerWithTimeout(new ServiceStateListener(this), statusWaitTime);
				}
				// Without input there is nothing to send, so the phase goes straight to EXECUTING;
				// with input, TransferProgressListener moves it through SENDING to EXECUTING.
				if (item == null) {
					setPhase(TaskPhase.EXECUTING);
				} else {
					session.setProgressMonitor(new TransferProgressListener(this));
				}
				try {
					// Blocks until the service replies; the reply is kept in result for
					// writeDetailsXml.
					result = session.invokeWithAttachment(null, service, args == null ? null : args.toXml(false), item, sink, cs);
					if (sink != null) {
						try {
							String ctype = sink.getName();
							SimpleMimeType atype = ctype == null ? null : new SimpleMimeType(ctype);
							// Extraction happens only when decompress is set and the sink's name
							// parses to a type ArchiveRegistry supports; otherwise the stream is
							// saved as one file.
							if (decompress && atype != null && ArchiveRegistry.isSupported(atype)) {
								setPhase(TaskPhase.RECEIVING);
								ProgressInputStream pis = createStream(sink.getStream());
								ArchiveExtractor.extract(ArchiveRegistry.openArchive(pis, atype), output, false,
										overwrite, readOnly, this);
								// Reads whatever the extractor left unread, so the stream is
								// consumed to its end.
								EntryReader.skipRemaining(pis);
							} else {
								DescribedInputStream sis = sink.getStream();
								// A null stream means nothing was returned, so there is no phase
								// change or file write, though the downloaded count is still
								// incremented below.
								if (sis != null) {
									setPhase(TaskPhase.RECEIVING);
									this.downloadTotalSize = sis.totalLength();
									// Missing parent directories are created; if mkdirs fails, the
									// exception drains the stream and the task ends FAILED.
									File pd = output.getParentFile();
									if (pd != null && !pd.exists()) {
										if (!pd.mkdirs()) {
											throw new Exception("Failed to make directory for export: " + pd);
										}
									}
									// An existing file is deleted first when overwrite is true;
									// otherwise nothing is written, and the stream is read into a
									// counting null sink so it is still consumed.
									boolean write = true;
									if (output.exists()) {
										if (overwrite) {
											FileDeleter.deleteFile(output);
										} else {
											write = false;
										}
									}
									if (write) {
										// The progress wrapper makes downloadedSize grow as bytes
										// are copied.
										StreamUtils.copyToFile(createStream(sis), output);
									} else {
										StreamUtils.copy(sis, new CountingNullOutputStream());
									}
								}
							}
							incrementDownloadedCount();
						} catch (Throwable t) {
							// On any failure, the rest of the returned stream is drained before
							// the error is rethrown.
							if (sink.getStream() != null) {
								StreamUtils.copy(sink.getStream(), new CountingNullOutputStream());
							}
							throw t;
						}
					}
					this.setPhase(TaskPhase.COMPLETE);
				} catch (ServerClient.ExAborted e) {
					this.setPhase(TaskPhase.ABORTED);
				} catch (Throwable e) {
					this.setPhase(TaskPhase.FAILED);
					throw e;
				}
			} finally {
				session.close();
			}
		} catch (Throwable thrown) {
			// Lets checked throwables leave doWork unchanged; the return value is never used
			// because sneakyThrow always throws.
			throw sneakyThrow(thrown);
		}

	}

	@Override
	protected void onCompleted() {
		// Each callback runs once, in list order, and the list is cleared even if one of them
		// throws.
		if (this.finishCallbacks == null)
			return;
		try {
			Iterator it = this.finishCallbacks.iterator();
			while (it.hasNext()) {
				FinishCallback finishCallback = (FinishCallback) it.next();
				finishCallback.invoke();
			}
		} finally {
			this.finishCallbacks.clear();
		}
	}

	@Override
	protected void onFailed() {
		if (this.cleanupCallbacks == null)
			return;
		try {
			Iterator it = this.cleanupCallbacks.iterator();
			while (it.hasNext()) {
				ExecuteCallback cleanupCallback = (ExecuteCallback) it.next();
				cleanupCallback.invoke();
			}
		} finally {
			this.cleanupCallbacks.clear();
		}
	}

	@Override
	protected void onAborted() {
		// Abort reuses the failure cleanup callbacks.
		onFailed();
	}

	private ProgressInputStream createStream(DescribedInputStream in) {
		return new ProgressInputStream(new ByteCountListener(this), in, true);
	}

	@Override
	public void onFinish() {
		// Decompression callbacks that feed the decompressed count and size written by
		// writeDetailsXml.
		decompressedCount++;
	}

	@Override
	public void onProgress(long size) {
		decompressedSize += size;
	}

	@Override
	public synchronized void onProgress(int generator, long id) {
		// The abort check comes before the ids are stored, so a pending abort interrupts the
		// running call; otherwise the latest generator and id are kept for abort.
		if (isAbortRequested()) {
			throw new Task.ExAborted();
		}
		this.generator = generator;
		this.sequence = id;
	}

	/*
	 * As the connection's handler only onProgress(int,long) is called; the transfer progress
	 * methods of ProgressListener are not used on this task.
	 */
	@Override
	public void reportSkipped(int total, long totalSkipped) {
	}

	@Override
	public void reportProgress(int total, long totalSize) {
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void advance(long delta) {
	}

	@Override
	public void onStart(int total) {
	}

	@Override
	public void onEnd(int total) {
	}

	@Override
	public synchronized boolean abort() {
		// If the base abort succeeds but no server id is known yet, true is returned and the next
		// onProgress call throws. With an id, the remote abort runs on its own thread, so this
		// synchronized method does not wait on the server. False is returned only when the base
		// abort refuses.
		if (super.abort()) {
			if (this.sequence == null) {
				return true;
			}
			// Copied while the lock is held, so the thread gets the ids as they stood at the
			// moment of the abort.
			int g = this.generator;
			long i = this.sequence;
			Thread t = new Thread(new AbortRunnable(this, g, i), "Abort");
			t.start();
			return true;
		}
		return false;
	}

	/**
	 * Sends system.session.task.abort for the given generation and id with if-possible set. If the
	 * status is task-not-found and the local phase is not yet terminal, it waits 200 ms and sends
	 * again. It stops on any other status or once the phase is COMPLETE, ABORTED or FAILED. Every
	 * error is swallowed, so a failed remote abort leaves the task to end by itself.
	 */
	void abortRemote(int generator, long id) {
		try {
			ServerConnection session = RoutingTable.getSession(this.getName());
			try {
				boolean retry = true;
				while (retry) {
					XmlStringWriter args = new XmlStringWriter();
					args.add("id", new String[] { "gen", String.valueOf(generator) }, id);
					args.put("if-possible", true);
					String phaseStr = session.execute("system.session.task.abort", args.getResult())
							.selectValue("status");
					retry = false;
					if (phaseStr.equalsIgnoreCase("task-not-found") && !isPhaseFinished()) {
						Thread.sleep(200);
						retry = true;
					}
				}
			} finally {
				session.close();
			}
		} catch (Throwable t) {
			// Ignore
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
