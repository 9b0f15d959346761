/*
 * Creates a new asset in a namespace, or updates an existing asset, and uploads local files as its
 * content. doWork first counts the selected files and their bytes, and builds the service
 * arguments from the name, pcid and metadata elements. It then opens a session, fetches the store
 * name and streams the content into a ServiceRequest before executing it. A single plain file is
 * sent as it is, while several paths or any directory are packed into one archive by addToArchive.
 * Progress listeners report bytes back through addConsumedSize, and execute only raises the
 * terminating flag that checkCancelled polls.
 */
package archive;

import arc.archive.ArchiveXmlOutput;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.DataFormatException;

public class AssetUploadJob extends ProbeTask implements Job {

	/*
	 * State
	 */
	private JobState state;
	private Date created;
	private Throwable error;
	/**
	 * Set by queueFiles before upload starts: the number of regular files found, counting
	 * recursively through directories, and their summed lengths.
	 */
	private long fileCount;
	private long consumedCount;
	private long totalSize;
	private long consumedSize;
	/**
	 * Raised only by execute; checked once per archive entry and once more just before the request
	 * runs.
	 */
	private boolean terminating;

	/*
	 * Parameters
	 */
	private String serverName;
	/**
	 * The value -1 means a new asset is created in namespace with asset.create; any other value
	 * updates that asset with asset.set.
	 */
	private long assetId;
	private String namespace;
	private String name;
	private String pcid;
	private XmlElement metaDocument;
	private XmlElement replaceMeta;
	private boolean replaceAllMeta;
	private long onlyIfStime;
	private XmlElement extraMeta;
	/**
	 * Holds local path strings; it must not be empty, since queueFiles and the single-file path
	 * read element 0.
	 */
	private java.util.Vector files;

	/** Additional metadata elements */
	private Collection metas;

	public AssetUploadJob(String serverName, long assetId, String namespace,
			String name, XmlElement metaDocument, XmlElement replaceMeta,
			boolean replaceAllMeta, long onlyIfStime, XmlElement extraMeta,
			java.util.Vector files) {

		this.serverName = serverName;
		this.assetId = assetId;
		this.namespace = namespace;
		this.name = name;
		this.metaDocument = metaDocument;
		this.replaceMeta = replaceMeta;
		this.replaceAllMeta = replaceAllMeta;
		this.onlyIfStime = onlyIfStime;
		this.extraMeta = extraMeta;
		this.files = files;
		this.state = JobState.WAITING;
		this.created = new Date();
		this.error = null;
		this.terminating = false;
		this.fileCount = 0;
		this.consumedCount = 0;
		this.totalSize = 0;
		this.consumedSize = 0;
	}

	/**
	 * Same as the base constructor, with a pcid added; metas stays null, so no extra metadata
	 * elements are sent.
	 */
	public AssetUploadJob(String serverName, long assetId, String namespace,
			String name, String pcid, XmlElement metaDocument,
			XmlElement replaceMeta, boolean replaceAllMeta, long onlyIfStime,
			XmlElement extraMeta, java.util.Vector files) {
		this(serverName, assetId, namespace, name, metaDocument, replaceMeta,
				replaceAllMeta, onlyIfStime, extraMeta, files);
		this.pcid = pcid;
		this.metas = null;
	}

	/**
	 * Adds a collection of XmlElement metadata pieces, which doWork appends ahead of metaDocument.
	 */
	public AssetUploadJob(String serverName, long assetId, String namespace,
			String name, String pcid, XmlElement metaDocument,
			Collection metas, XmlElement replaceMeta, boolean replaceAllMeta,
			long onlyIfStime, XmlElement extraMeta, java.util.Vector files) {
		this(serverName, assetId, namespace, name, pcid, metaDocument,
				replaceMeta, replaceAllMeta, onlyIfStime, extraMeta, files);
		this.metas = metas;
	}

	/*
	 * Job implementation
	 */
	@Override
	public String getTitle() {
		// The title follows the asset ID sentinel: -1 gives "create", and any other ID gives
		// "modify", as in "modify: [id=17, namespace=..., name=...]".
		if (this.assetId == -1) {
			return "create";
		} else {
			return "modify";
		}
	}

	@Override
	public Date getCreatedDate() {
		return this.created;
	}

	@Override
	public String getDescription() {
		return this.getTitle() + ": [id=" + this.assetId + ", namespace="
				+ this.namespace + ", name=" + this.name + "]";
	}

	@Override
	public synchronized JobState getOutput() {
		return this.state;
	}

	/**
	 * Only requests termination; the upload stops at its next checkCancelled and then records
	 * TERMINATED.
	 */
	@Override
	public synchronized void execute() {
		this.terminating = true;
		setState(JobState.TERMINATING);
	}

	/*
	 * Access
	 */
	synchronized public boolean isTerminating() {

		return this.terminating;
	}

	/**
	 * 
	 * @throws Job.ExTerminated
	 */
	private void checkCancelled() throws Job.ExTerminated {

		if (this.isTerminating()) {
			throw new Job.ExTerminated();
		}
	}

	/**
	 * Reports the counters under the job lock, with an error block only after setError has run.
	 */
	@Override
	public synchronized void writeTo(XmlWriter w) throws IOException {

		w.open("progress");
		{
			w.open("total");
			w.write("count", this.fileCount);
			w.write("size", this.totalSize);
			w.close();

			w.open("consumed");
			w.write("count", this.consumedCount);
			w.write("size", this.consumedSize);
			w.close();
		}
		w.close();

		if (this.error != null) {
			w.open("error");
			{
				w.write("type", this.error.getClass().getName());
				w.write("message", this.error.getMessage());
				w.write("stack", Exceptions.toStackString(this.error));
			}
			w.close();
		}
	}

	private synchronized void setState(JobState state) {
		this.state = state;
	}

	private synchronized void setError(Throwable t) {
		this.state = JobState.ERROR;
		this.error = t;
	}

	/*
	 * Progress things
	 */

	private synchronized void incrementConsumedCount() {

		this.consumedCount += 1;
	}

	/**
	 * Called by both progress listeners with byte increments, from the archive path on input and
	 * from the single-file path on output.
	 */
	synchronized void addConsumedSize(long seek) {

		this.consumedSize += seek;
	}

	/*
	 * Task implementation
	 */

	/**
	 * Count the files in this job.
	 */
	private void queueFiles() {
		// Multi-file mode counts every listed path; single-file mode counts only the first path.
		if (isMultiFile()) {
			for (int i = 0; i < this.files.size(); i++) {
				File f = new File((String) this.files.get(i));
				countFile(f);
			}
		} else {
			countFile(new File((String) this.files.get(0)));
		}
	}

	private void countFile(File file) {
		// Directories add nothing themselves; only regular files add to the count and to
		// totalSize.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				countFile(files[i]);
			}
		} else {
			this.fileCount++;
			this.totalSize += file.length();
		}
	}

	/**
	 * Archive entries are read through this wrapper, so bytes are counted as they are read from
	 * each file.
	 */
	private ProgressInputStream wrapInput(AbstractStream is) {
		return new ProgressInputStream(new InputProgressListener(this), is,
				false);
	}

	/**
	 * The single-file upload is counted on the write side instead, as bytes go into the request
	 * stream.
	 */
	private ProgressOutputStream wrapOutput(OutputStream os) {
		return new ProgressOutputStream(new OutputProgressListener(this), os,
				-1, false);
	}

	/**
	 * Entry point for the task.
	 */
	@Override
	protected String doWork() throws ArchiveXmlOutput.ExInvalidType,
			ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExServer, ServerClient.ExSessionInvalid,
			ExSyntaxError, XPath.ExInvalid, IOException, DataFormatException {

		try {

			// Counting happens before any server call, so writeTo can show totals while the upload
			// runs.
			setState(JobState.PREPARING);
			queueFiles();
			setState(JobState.EXECUTING);

			XmlStringWriter args = new XmlStringWriter();
			if (this.assetId == -1) {
				args.write("namespace", this.namespace);
			} else {
				args.write("id", this.assetId);
			}

			// Argument order: the target namespace or ID, the name, pcid, metas, metaDocument, the
			// replace flags with replaceMeta, and then extraMeta.
			String assetName = resolveAssetName();
			if (assetName != null) {
				args.write("name", assetName);
			}
			if (this.pcid != null) {
				args.write("pcid", this.pcid);
			}
			if ((this.metas != null) && (this.metas.size() > 0)) {
				XmlElement we = null;
				for (Iterator i = this.metas.iterator(); i.hasNext();) {
					we = (XmlElement) i.next();
					args.append(we);
				}
			}
			if (this.metaDocument != null) {
				args.append(this.metaDocument);
			}

			// replace-all-meta is written only when replaceMeta is present and replaceAllMeta is
			// set; it carries onlyIfStime as its only-if-stime attribute.
			if (this.replaceMeta != null) {
				if (this.replaceAllMeta) {
					args.writeBooleanElement("replace-all-meta",
							new String[] { "only-if-stime",
									String.valueOf(this.onlyIfStime) }, true);
				}
				args.append(this.replaceMeta);
			}

			if (this.extraMeta != null) {
				args.append(this.extraMeta);
			}

			// Cleanup runs in reverse order of opening: the content stream, then the request, then
			// the session.
			ServerConnection cxn = ConnectionProbe.openSession(this.serverName);
			try {
				String service = (this.assetId != -1) ? "asset.set"
						: "asset.create";
				ServiceRequest r = new ServiceRequest(cxn, service,
						args.getResult(), 1);
				try {
					// The store name is looked up for the target namespace or asset and passed to
					// openInput as "asset:" plus that name.
					String storeName = fetchStoreName(cxn);
					args.write("store", storeName);
					OutputStream out = r.openInput(getContentType(),
							getFileExtension(), "asset:" + storeName,
							Long.MAX_VALUE);
					try {

						// Several paths, or a directory, become one archive whose content type is
						// application/arc-archive; a plain single file is copied raw, with its own
						// extension.
						if (isMultiFile()) {
							OutputWriter zaio = OutputFactory.create(out,
									0, false);
							try {
								for (int i = 0; i < this.files.size(); i++) {
									addToArchive(zaio, null, new File(
											(String) this.files.get(i)), null);
								}
							} finally {
								zaio.close();
							}
						} else {
							RandomAccessFileStream fis = new RandomAccessFileStream(
									new File((String) this.files.get(0)));
							try {
								StreamUtils.copy(fis, wrapOutput(out));
							} finally {
								fis.close();
							}
							// The single-file path counts its one file after the copy, while the
							// archive path counts each file in addToArchive.
							incrementConsumedCount();
						}
					} finally {
						out.close();
					}
					// Cancellation is checked after the content is written and before execute, so
					// a job cancelled during streaming never submits the request.
					checkCancelled();
					r.execute();
				} finally {
					r.close();
				}
			} finally {
				cxn.close();
			}
			setState(JobState.COMPLETED);

		} catch (Job.ExTerminated ext) {
			// A cancelled upload ends normally and returns the empty result document.
			setState(JobState.TERMINATED);
		} catch (Throwable t) {

			setError(t);
			t.printStackTrace();

			throw t;
		}

		XmlStringWriter w = new XmlStringWriter();
		w.open("result");
		w.close();

		return w.getResult();
	}

	/**
	 * An explicit name wins; a single directory upload takes the directory's own name, such as
	 * "scans" for "/data/scans"; otherwise no name is sent.
	 */
	private String resolveAssetName() {

		if (this.name != null) {
			return this.name;
		}

		if (isMultiFile() && this.files.size() == 1) {
			File f = new File((String) this.files.get(0));
			return f.getName();
		}

		return null;
	}

	/**
	 * True when more than one path is listed or any listed path is a directory.
	 */
	private boolean isMultiFile() {
		if (this.files.size() > 1) {
			return true;
		}
		for (int i = 0; i < this.files.size(); i++) {
			File f = new File((String) this.files.get(i));
			if (f.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	private String getContentType() {
		if (isMultiFile()) {
			return "application/arc-archive";
		} else {
			return null;
		}
	}

	/**
	 * Takes the text after the last dot of the single path: "report.pdf" gives "pdf", and "notes."
	 * gives an empty string that becomes null.
	 */
	private String getFileExtension() {
		if (isMultiFile()) {
			return null;
		} else {
			if (files == null || files.isEmpty()) {
				return null;
			}
			String f = (String) files.get(0);
			int idx = f.lastIndexOf('.');
			if (idx == -1) {
				return null;
			}
			String ext = f.substring(idx + 1).trim();
			if (ext.length() == 0) {
				return null;
			}
			return ext;
		}
	}

	/**
	 * Archive entry names are relative paths rooted at the top-level item: uploading
	 * /home/u/photos containing a.jpg gives the entry "photos/a.jpg".
	 */
	private void addToArchive(OutputWriter zaio, String pnsv, File f,
			String type) throws ArchiveXmlOutput.ExInvalidType, Job.ExTerminated,
			IOException {
		checkCancelled();

		if (f.isDirectory()) {
			String nsv = (pnsv == null) ? f.getName() : (pnsv + "/"
					+ f.getName());
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				addToArchive(zaio, nsv, files[i], null);
			}
		} else {
			String nsv = (pnsv == null) ? f.getName() : (pnsv + "/"
					+ f.getName());
			RandomAccessFileStream fis = new RandomAccessFileStream(f);
			try {
				// Each file is closed right after its entry is written, so open handles do not
				// build up across a large tree.
				zaio.addEntry(type, nsv, wrapInput(fis));
			} finally {
				fis.close();
			}
			incrementConsumedCount();
		}
	}

	/**
	 * The store is looked up with the same namespace or ID argument used for the asset itself.
	 */
	private String fetchStoreName(ServerConnection cxn)
			throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer,
			ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid,
			IOException {

		XmlStringWriter args = new XmlStringWriter();
		if (this.assetId == -1) {
			args.write("namespace", this.namespace);
		} else {
			args.write("id", this.assetId);
		}

		return cxn.execute("asset.namespace.store.name", args.getResult())
				.selectValue("store");
	}
}
