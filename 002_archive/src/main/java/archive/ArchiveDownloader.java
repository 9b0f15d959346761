/*
 * Builds an archive on the server from the assets matched by a where clause and saves it to a
 * local file, reporting progress along the way. doWork opens a connection, fills the asset count
 * and summed content size through updateStats, and then, only when a where clause is set, calls
 * asset.archive.create with the bytes landing in a sink. writeArchive copies those bytes to disk
 * and a record is exported. Bytes read flow through a DownloadProgressListener into addDownloaded,
 * and writeDetailsXml reads the same counters under the same lock.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.task.Task;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ArchiveDownloader extends Task implements TaskListener2 {

	private String whereClause;
	private boolean useReferences;
	private boolean metadataOnly;
	private File outputFile;
	private String collection;
	private String format;
	private int compressionLevel;

	/* Asset count */
	private long assetCount;
	/* Total content size of the asset set. */
	private long totalSize;
	/* Bytes of archive downloaded so far. */
	private long bytesDownloaded;
	private String description;

	/**
	 * Disposed on completion and run on abort or failure; null means there is nothing to clean up,
	 * and each list is cleared after it runs.
	 */
	private List pendingCleanups;
	private List deferredCleanups;
	/**
	 * Once true, progress reports 100 percent whatever the byte counters hold.
	 */
	private boolean archiveWritten;
	private String removePathPrefix;
	private boolean includeVersionNumbers;
	private ExportFilesSpec licences;
	private AssetCollectionInfo licenceSource;

	public ArchiveDownloader(String processId, File file,
			String whereClause, boolean useReferences,
			boolean metadataOnly, String collection, String format,
			int compressionLevel, String removePathPrefix,
			boolean includeVersionNumbers, String description,
			ExportFilesSpec licences, AssetCollectionInfo licenceSource) {
		super(null, "asset.archive.download", processId);
		this.whereClause = whereClause;
		this.useReferences = useReferences;
		this.metadataOnly = metadataOnly;
		this.outputFile = file;
		this.collection = collection;
		this.format = format;
		this.compressionLevel = compressionLevel;
		this.description = description;
		this.pendingCleanups = null;
		this.deferredCleanups = null;
		this.archiveWritten = false;
		this.removePathPrefix = removePathPrefix;
		this.includeVersionNumbers = includeVersionNumbers;
		this.licences = licences;
		this.licenceSource = licenceSource;

		this.totalSize = 0L;
		this.assetCount = 0;
	}

	/**
	 * Writes the destination file, then a progress element with the percentage, asset count,
	 * uncompressed size, compression level and bytes downloaded; synchronized so the counters are
	 * read together while addDownloaded changes them.
	 */
	@Override
	public synchronized void writeDetailsXml(XmlWriter w,
			boolean writeTerminateElement) {
		w.startElement("to");
		FileInfoWriter.writeEntry(w, outputFile);
		w.endElement();

		double pinned = 0.0;

		if (this.archiveWritten) {
			pinned = 100.0;
		} else {
			// Share of the total size read so far, e.g. 500 of 2000 bytes gives 25.0; a zero total
			// gives 0.0 instead of dividing by zero.
			pinned = (this.totalSize == 0) ? 0.0 : (100.0 * ((double) this.bytesDownloaded / (double) this.totalSize));
		}

		w.startElement("progress");
		w.writeDoubleElement("percent", pinned);
		w.startElement("total");
		w.writeLongElement("count", this.assetCount);
		/* Uncompressed Size. */
		w.writeLongElement("size", this.totalSize);
		w.endElement();

		/* Write the selected compression level. */
		w.writeIntElement("clevel", this.compressionLevel);

		/* Write amount downloaded so far as bytes. */
		w.writeLongElement("downloaded", this.bytesDownloaded);

		w.endElement();
	}

	/**
	 * Called by DownloadProgressListener for each chunk read while the archive is copied to disk.
	 */
	synchronized void addDownloaded(long delta) {
		this.bytesDownloaded += delta;
	}

	private void updateStats(ServerConnection cxn)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError,
			XPath.ExInvalid {
		queryAssetCount(cxn);
		queryTotalSize(cxn);
	}

	/**
	 * Asks the server to sum content/size over the matched assets; a reply without a value gives
	 * 0, and a fractional sum is truncated by the cast to long.
	 */
	private void queryTotalSize(ServerConnection cxn)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid {
		XmlStringWriter args = new XmlStringWriter();
		args.add("action", "sum");
		args.add("xpath", "content/size");
		String where = null;
		if (whereClause != null) {
			if (where == null) {
				where = whereClause;
			} else {
				where += " and " + whereClause;
			}
		}

		args.add("where", where);

		XmlElement result = cxn.execute("asset.query", args.getResult());
		this.totalSize = (result.selectValue("value") == null) ? 0L
				: (long) result.selectDouble("value");
	}

	/**
	 * Same query with action count; a reply without a value sets the count to 0.
	 */
	private void queryAssetCount(ServerConnection cxn)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid {
		XmlStringWriter args = new XmlStringWriter();
		args.add("action", "count");
		String where = null;
		if (whereClause != null) {
			if (where == null) {
				where = whereClause;
			} else {
				where += " and " + whereClause;
			}
		}

		args.add("where", where);

		XmlElement result = cxn.execute("asset.query", args.getResult());
		this.assetCount = (result.selectValue("value") == null) ? 0L
				: (long) result.selectDouble("value");
	}

	/**
	 * Returns the latest stime among the matched assets, for exportRecord to store; returns -1
	 * without querying when there is no licence source or it has no parent id, and also when the
	 * reply holds no value.
	 */
	private long queryLastChange(ServerConnection connection)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid {
		if (this.licenceSource == null || this.licenceSource.getParentId() == null){
			return -1;
		}
		
		XmlStringWriter args = new XmlStringWriter();
		args.add("where", this.whereClause);
		args.add("action", "max");
		args.add("xpath", "stime");
		XmlElement result = connection.execute("asset.query", args.getResult());
		return (result.selectValue("value") == null) ? -1L
				: (long) result.selectDouble("value");
	}

	@Override
	protected void doWork() throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, RoutingTable.ExNoRoute,
			XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
		/* Begin by making a connection to the server. */

		String serverId = getName();
		// The finally block closes this connection even when a later step throws.
		ServerConnection cxn = RoutingTable.connectionFor(serverId);
		try {
			super.setState(TaskState2.RUNNING);

			/*
			 * 2. figure out total size and total number of assets in the query
			 * result.
			 */
			updateStats(cxn);

			long lastChange = -1;

			/* 3. create archive @ application of this.whereClause. */
			if (this.whereClause != null) {
				String where = this.whereClause;
				
				lastChange = queryLastChange(cxn);

				SingleStreamSink r = new SingleStreamSink();
				XmlStringWriter args = new XmlStringWriter();
				if (this.collection != null) {
					args.add("for", this.collection);
				}
				
				if (this.removePathPrefix != null) {
					args.add("remove-path-prefix", this.removePathPrefix);
				}
				
				if (!this.includeVersionNumbers) {
					/* Only pass the flag when it is false. */
					args.addBoolean("include-version-numbers",
							this.includeVersionNumbers);
				}
				
				args.add("where", where);
				if (this.format != null) {
					args.add("format", this.format);
				}
				args.add("clevel", this.compressionLevel);
				// Content parts alone are requested only for the user collection when metadataOnly
				// is false and useReferences is true; any other mix, e.g. metadataOnly true, asks
				// for all parts, adding cref with by=ref set to true when references are off.
				if ("user".equals(this.collection) && !metadataOnly
						&& this.useReferences) {
					args.add("parts", "content");
				} else {
					args.add("parts", "all");
					if (!this.useReferences) {
						args.add("cref", new String[] { "by", "ref" }, "true");
					}
				}

				if (this.description != null) {
					args.add("description", this.description);
				}

				/* Create the archive on the server and receive it into the sink. */
				cxn.executeWithAttachment("asset.archive.create",
						args.getResult(), null, r);

				/* create file. */
				writeArchive(outputFile, r, ExistingFileAction.RENAME, true);

				// writeArchive already sets this after a copy, but returns early without it when
				// the sink holds no stream.
				this.archiveWritten = true;
				
				AssetDownloadTask.exportRecord(cxn, this.licenceSource, this.whereClause, lastChange);
			}
		} finally {
			cxn.close();
		}
	}

	/**
	 * Disposes each pending cleanup on completion; the finally clears the list even if a dispose
	 * throws, so later entries are skipped and none runs twice.
	 */
	@Override
	protected void onCompleted() {
		if (this.pendingCleanups == null) {
			return;
		}

		try {
			for (Iterator it = this.pendingCleanups.iterator(); it.hasNext();) {
				PendingCleanup entry = (PendingCleanup) it.next();
				entry.dispose();
			}
		} finally {
			this.pendingCleanups.clear();
		}
	}

	/**
	 * Runs each deferred cleanup on abort, clearing the list afterwards the same way.
	 */
	@Override
	protected void onAborted() {
		if (this.deferredCleanups == null) {
			return;
		}

		try {
			for (Iterator it = this.deferredCleanups.iterator(); it.hasNext();) {
				DeferredCleanup cleanUp = (DeferredCleanup) it.next();
				cleanUp.cleanUp();
			}
		} finally {
			this.deferredCleanups.clear();
		}
	}

	/**
	 * A failure gets the same cleanup as an abort.
	 */
	@Override
	protected void onFailed() {
		onAborted();
	}

	/**
	 * Byte progress reaches this task through addDownloaded, not through these callbacks.
	 */
	@Override
	public void onFinish() {
	}

	@Override
	public void onProgress(long bytes) {
	}

	/**
	 * Each read of the wrapped stream advances bytesDownloaded through a listener bound to this
	 * task.
	 */
	private ProgressInputStream wrapWithProgress(DescribedInputStream s) {
		return new ProgressInputStream(new DownloadProgressListener(this), s,
				true);
	}

	/**
	 * Copies the sink's stream to the target; an existing file is deleted for OVERWRITE, replaced
	 * by FileNamer's next free name for RENAME, and written over in place for any other action.
	 * Returns true whenever it returns, and any exception is rethrown unchanged.
	 */
	private boolean writeArchive(File optional, SingleStreamSink r,
			ExistingFileAction onCollision, boolean countMetrics) {
		try {
			/* Nothing to write without a stream. */
			DescribedInputStream archiveBytes = r.getStream();
			// A missing stream counts as success but leaves archiveWritten false.
			if (archiveBytes == null) {
				return true;
			}

			try {

				/* Create the output folder. */
				File outputFolder = optional.getParentFile();
				if (outputFolder != null && !outputFolder.exists()) {
					if (!outputFolder.mkdirs()) {
						throw new Exception(
								"Failed to make directory for export: "
										+ outputFolder);
					}
				}

				File out = optional;
				if (out.exists()) {
					if (onCollision.equals(ExistingFileAction.OVERWRITE)) {
						FileDeleter.deleteFile(out);
					} else if (onCollision.equals(ExistingFileAction.RENAME)) {
						out = FileNamer.nextAvailable(out);
					}
				}

				// Only the counted copy feeds the progress figures in writeDetailsXml.
				if (countMetrics) {
					/* Write stream to file. */
					StreamUtils.copyToFile(wrapWithProgress(archiveBytes), out);
				} else {
					/* Write stream to file. */
					StreamUtils.copyToFile(archiveBytes, out);
				}

				this.archiveWritten = true;
			} finally {
				if (archiveBytes != null) {
					archiveBytes.close();
				}
			}

			return true;
		} catch (Throwable ex) {
			throw rethrowUnchecked(ex);
		}
	}

	/* Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to the type variable is erased, so no runtime check occurs and the original
		// throwable leaves unchanged; the RuntimeException return type only lets callers write
		// throw before the call.
		throw (T) thrown;
	}

}
