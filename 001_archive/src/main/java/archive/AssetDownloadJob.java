/*
 * Downloads selected assets, or whole namespace trees, from a server into a local directory, and
 * keeps progress counters that a job monitor can read. doWork opens a session and sums the content
 * sizes of the selection through computeTotals. It then walks either the asset IDs or each
 * namespace, paging through the namespace's assets and recursing into its child namespaces, and
 * passes each asset to downloadAsset. downloadAsset writes the attachment to a file, or unpacks it
 * through ArchiveExtractor when it is a supported archive. The state, the cancel flag and the
 * downloaded counters are changed under the object's lock, so execute and writeTo can run on
 * another thread while doWork runs.
 */
package archive;

import arc.archive.ArchiveRegistry;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class AssetDownloadJob extends ProbeTask implements ProgressTracker,
        Job {

    /*
     * State
     */
    private JobState state;
    private Date created;
    private Throwable error;
    /**
     * Set only by execute; the download loops poll it through checkCancelled, so cancelling takes
     * effect between assets, not in the middle of one.
     */
    private boolean cancelled;
    /**
     * Filled once by computeTotals from the server's sum query, before any asset is fetched, so a
     * monitor sees the full target early.
     */
    private long totalCount;
    private long totalSize;
    /**
     * Grows only while bytes are copied through wrapProgress, so an asset that is skipped because
     * its file already exists still counts but adds no size.
     */
    private long downloadedCount;
    private long downloadedSize;
    /**
     * Changed by the ProgressTracker callbacks awaitCompletion and onProgress, which run while
     * ArchiveExtractor unpacks an archive with this job as its tracker.
     */
    private long decompressedCount;
    private long decompressedSize;

    /*
     * Configuration
     */
    private String serverName;
    /**
     * When non-null the job runs in namespace mode and assetIds is not read at all; when null,
     * assetIds must hold asset ID strings.
     */
    private Collection namespaces;
    private Collection assetIds;
    /**
     * Passed to asset.get as the lock argument; when it is false, the written file is marked
     * read-only and the extractor gets unlock=true.
     */
    private boolean lock;
    private String lockComment;
    private boolean extractArchives;
    private boolean replaceExisting;
    private File outputDir;

    public AssetDownloadJob(String serverName, Collection assetIds,
            Collection namespaces, boolean lock, String lockComment,
            boolean extractArchives, File outputDir, boolean replaceExisting) {

        this.serverName = serverName;
        this.assetIds = assetIds;
        this.namespaces = namespaces;
        this.lock = lock;
        this.lockComment = lockComment;
        this.extractArchives = extractArchives;
        this.replaceExisting = replaceExisting;
        this.outputDir = outputDir;

        // A new job starts in WAITING with all counters at zero; doWork moves it through PREPARING
        // and EXECUTING to COMPLETED, TERMINATED or ERROR.
        this.state = JobState.WAITING;
        this.created = new Date();
        this.error = null;
        this.cancelled = false;
        this.totalCount = 0;
        this.totalSize = 0;
        this.downloadedCount = 0;
        this.downloadedSize = 0;
        this.decompressedCount = 0;
        this.decompressedSize = 0;
    }

    /*
     * Job implementation
     */
    @Override
    public String getTitle() {
        return "download";
    }

    @Override
    public Date getCreatedDate() {
        return this.created;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    @Override
    public synchronized JobState getOutput() {
        return this.state;
    }

    /**
     * Running the job here only requests termination: it raises the cancel flag and shows
     * TERMINATING, and doWork later records TERMINATED when the next checkCancelled throws.
     */
    @Override
    public synchronized void execute() {
        this.cancelled = true;
        setState(JobState.TERMINATING);
    }

    /*
     * Access
     */
    synchronized public boolean isCancelled() {

        return this.cancelled;
    }

    /**
     * Throws ExTerminated, which doWork catches to end the job as TERMINATED and not ERROR.
     */
    public void checkCancelled() throws Job.ExTerminated {

        if (this.isCancelled()) {
            throw new Job.ExTerminated();
        }
    }

    /**
     * Writes a consistent snapshot of the totals and the downloaded counters, taken under the same
     * lock that guards their updates, plus an error block when setError has recorded one.
     */
    @Override
    public synchronized void writeTo(XmlWriter w) throws IOException {

        w.open("progress");
        {
            w.open("total");
            w.write("count", this.totalCount);
            w.write("size", this.totalSize);
            w.close();

            w.open("downloaded");
            w.write("count", this.downloadedCount);
            w.write("size", this.downloadedSize);
            w.close();

            w.open("decompressed");
            w.write("count", this.decompressedCount);
            w.write("size", this.decompressedSize);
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

    /**
     * Records the failure and the ERROR state together under one lock, so writeTo never sees an
     * ERROR state without its error.
     */
    private synchronized void setError(Throwable t) {
        this.state = JobState.ERROR;
        this.error = t;
    }

    /*
     * Progress things
     */
    final synchronized void addDownloadedSize(long sz) {
        // Called from DownloadProgressListener.seek with each byte increment read from the asset
        // stream.
        this.downloadedSize += sz;
    }

    private synchronized void incrementDownloadedCount() {

        this.downloadedCount += 1;
    }

    /**
     * Asks the server to sum content/size over every selected asset that has content; the value
     * gives the byte total and its nbe attribute gives the count. For IDs 12 and 34 the where
     * clause is "(id=12 or id=34) and asset has content".
     */
    private void computeTotals(ServerConnection cxn)
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, IOException {

        XmlStringWriter args = new XmlStringWriter();
        args.write("action", "sum");
        args.write("xpath", "content/size");

        String w = null;
        if (this.namespaces == null) {

            for (Iterator i = this.assetIds.iterator(); i.hasNext();) {
                String assetId = (String) i.next();
                String k = "id=" + assetId;
                if (w == null) {
                    w = k;
                } else {
                    w = w + " or " + k;
                }
            }
        } else {

            for (Iterator i = this.namespaces.iterator(); i.hasNext();) {

                String ns = (String) i.next();
                // Each namespace is quoted in single quotes with quotes escaped by a backslash, so
                // a namespace containing a quote does not break the query text.
                String k = "namespace>='" + StringEscapes.escapeWith(ns, "\\", '\'') + "'";
                if (w == null) {
                    w = k;
                } else {
                    w = w + " or " + k;
                }
            }
        }
        // The OR terms are bracketed so that "and asset has content" applies to the whole
        // selection, not only to the last term.
        args.write("where", "(" + w + ") and asset has content");

        XmlElement qe = cxn.execute("asset.query", args.getResult());

        this.totalCount = qe.selectLong("value/@nbe");
        // The sum comes back as a decimal value and is truncated to whole bytes.
        this.totalSize = (long) qe.selectDouble("value");
    }

    /**
     * 
     * Entry point.
     */
    @Override
    protected String doWork()
            throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid,
            IOException {

        try {

            // The session is closed in the finally block below even when a download fails, and
            // COMPLETED is set only after it has closed.
            ServerConnection cxn = ConnectionProbe.openSession(this.serverName);
            try {

                setState(JobState.PREPARING);
                computeTotals(cxn);
                setState(JobState.EXECUTING);

                // In ID mode every asset goes straight into outputDir, and cancellation is checked
                // before each one.
                if (this.namespaces == null) {
                    /*
                     * Asset IDs were selected
                     */
                    for (Iterator i = this.assetIds.iterator(); i.hasNext();) {
                        checkCancelled();
                        String assetId = (String) i.next();
                        downloadAsset(cxn, assetId, this.outputDir, this.lock,
                                this.lockComment, this.extractArchives,
                                this.replaceExisting);
                    }
                } else {
                    /*
                     * Namespaces were selected
                     */
                    for (Iterator i = this.namespaces.iterator(); i.hasNext();) {
                        String ns = (String) i.next();
                        File od;
                        // A namespace is stored under a folder named after its last path segment:
                        // "/a/b" goes to outputDir/b, while a name without '/' goes into outputDir
                        // itself.
                        int idx = ns.lastIndexOf('/');
                        if (idx == -1) {
                            od = this.outputDir;
                        } else {
                            String dir = ns.substring(idx + 1);
                            od = new File(this.outputDir, dir);
                        }
                        downloadNamespace(cxn, ns, od, this.lock,
                                this.lockComment, this.extractArchives,
                                this.replaceExisting);
                    }
                }
            } finally {
                cxn.close();
            }
            setState(JobState.COMPLETED);
        } catch (Job.ExTerminated ext) {
            // A cancelled job ends normally and still returns the empty result document below.
            setState(JobState.TERMINATED);
        } catch (Throwable t) {

            // Any other failure is recorded for writeTo and for getOutput, and then rethrown to
            // the caller of doWork.
            setError(t);
            t.printStackTrace();

            throw t;
        }

        // The result document is an empty result element; progress and errors are reported only
        // through writeTo.
        XmlStringWriter w = new XmlStringWriter();
        w.open("result");
        {
        }
        w.close();

        return w.getResult();
    }

    /**
     * The stream is wrapped so that every read reports its byte count to addDownloadedSize through
     * a new DownloadProgressListener.
     */
    private ProgressInputStream wrapProgress(DescribedInputStream in) {
        DownloadProgressListener progressListener = new DownloadProgressListener(
                this);
        ProgressInputStream pis = new ProgressInputStream(progressListener, in,
                true);
        return pis;
    }

    /**
     * Download a single asset into the given directory.
     */
    private void downloadAsset(ServerConnection session, String assetId, File dir,
            boolean lock, String lockComment, boolean extractArchives,
            boolean replaceExisting) throws ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid,
            IOException {

        // The asset.get arguments carry the ID and, only when locking, the lock flag and an
        // optional lock comment.
        XmlStringWriter args = new XmlStringWriter();
        /*
         * asset id
         */
        args.write("id", assetId);

        /*
         * lock
         */
        if (lock) {
            args.writeBoolean("lock", true);
            if (lockComment != null) {
                args.write("lock-comment", lockComment);
            }
        }

        // Collects the single content attachment of the asset.get reply; its stream is null when
        // the asset returns no content.
        SingleStreamSink handler = new SingleStreamSink();
        try {
            XmlElement ae = session.executeWithAttachment("asset.get", args.getResult(), null,
                    handler);

            /*
             * extract header info
             */
            String fileName = ae.selectValue("asset/name");
            // Without a stored name, a name is built from the ID, version and type extension: ID
            // 42, version 3 and ext "pdf" give "asset_id_42_version_3.pdf".
            if (fileName == null) {
                String ext = ae.selectValue("asset/content/type/@ext");
                fileName = "asset_id_" + assetId + "_version_"
                        + ae.selectValue("asset/@version");
                if (ext != null) {
                    fileName += ("." + ext);
                }
            }
            String typeStr = ae.selectValue("asset/content/type");
            SimpleMimeType type = typeStr == null ? null : new SimpleMimeType(
                    typeStr);
            ae.selectLong("asset/content/size");

            // Archive content is unpacked only when extraction is asked for and the MIME type is
            // known and supported by ArchiveRegistry; every other case falls through to a plain
            // file write.
            if (extractArchives && type != null
                    && ArchiveRegistry.isSupported(type)) {
                EntryReader fact = ArchiveRegistry.openArchive(handler.getStream(), type);

                boolean unlock = !lock;
                // The last extension is dropped to name the target folder: "data.zip" unpacks into
                // dir/data, and "a.tar.gz" into dir/a.tar.
                int idx = fileName.lastIndexOf('.');
                if (idx != -1) {
                    fileName = fileName.substring(0, idx);
                }
                ArchiveExtractor.extract(fact, childOf(dir, fileName), false,
                        replaceExisting, unlock, this);
            } else if (handler.getStream() != null) {

                //
                // Download only if the file does not exist or replaceExisting
                // flag is true.
                //
                File outputFile = childOf(dir, fileName);
                // The directory is created here, because the namespace mode derives subfolders
                // that may not exist yet.
                dir.mkdirs();
                boolean download = true;
                // An existing file is deleted and rewritten when replaceExisting is set; otherwise
                // it is left in place.
                if (outputFile.exists()) {
                    if (replaceExisting) {
                        FileUtils.deleteFile(outputFile);
                    } else {
                        download = false;
                    }
                }

                if (download) {
                    ProgressInputStream in = wrapProgress(handler.getStream());
                    StreamUtils.copyToFile(in, outputFile);
                } else {
                    // A skipped file still has its attachment read to the end, into a
                    // CountingOutputStream, so the reply stream is fully consumed.
                    StreamUtils.copy(handler.getStream(),
                            new CountingOutputStream());
                }

                // Files fetched without a lock are made read-only; a locked download stays
                // writable.
                if (!lock) {
                    outputFile.setReadOnly();
                }

            }
            // Counts the asset as done whether it was written, skipped or extracted, and also when
            // it had no content stream.
            incrementDownloadedCount();
            return;
        } catch (Throwable t) {
            // On failure the rest of the attachment is drained before rethrowing, so the reply
            // stream is consumed in every outcome.
            if (handler.getStream() != null) {
                StreamUtils.copy(handler.getStream(),
                        new CountingOutputStream());
            }
            throw t;
        }
    }

    /**
     * Downloads the assets that sit directly in the namespace into dir, then recurses depth-first
     * into each child namespace, using a subfolder of the same name.
     */
    private void downloadNamespace(ServerConnection session, String namespace,
            File dir, boolean lock, String lockComment, boolean extractArchives,
            boolean replaceExisting) throws Job.ExTerminated,
            ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid,
            IOException {

        checkCancelled();

        // First cycle through the assets in this namespace, and save them to
        // this directory (not subdirectories)
        boolean more = true;
        // The query cursor starts at index 1 and fetches pages of 100 IDs at a time.
        long idx = 1;
        while (more) {
            XmlStringWriter args = new XmlStringWriter();
            args.write("idx", idx);
            args.write("size", 100);
            args.write("where","namespace='" + StringEscapes.escapeWith(namespace, "\\", '\'') + "' and asset has content");
            XmlElement xe = session.execute("asset.query", args.getResult());

            Collection assetIds = xe.selectNodes("id");
            // A reply with no id nodes ends the paging at once, which also covers an empty
            // namespace.
            if (assetIds == null) {
                break;
            }
            for (Iterator i = assetIds.iterator(); i.hasNext();) {

                checkCancelled();

                String assetId = (String) i.next();
                downloadAsset(session, assetId, dir, lock, lockComment,
                        extractArchives, replaceExisting);
            }

            // Paging stops when the server marks the cursor total complete; otherwise the next
            // page starts at the index the server returns in cursor/next.
            if (xe.selectBoolean("cursor/total/@complete")) {
                break;
            }

            idx = xe.selectLong("cursor/next");
        }

        // Then recurse into the child namespaces, each into its own
        // subdirectory
        {
            XmlStringWriter args = new XmlStringWriter();
            args.write("namespace", namespace);
            XmlElement xe = session.execute("asset.namespace.list",
                    args.getResult());
            // Child namespace names come back relative to the parent, so the full path below is
            // the parent plus "/" plus the child name.
            Collection namespaces = xe.selectNodes("namespace/namespace");
            if (namespaces == null) {
                return;
            }
            for (Iterator i = namespaces.iterator(); i.hasNext();) {
                String subNamespace = (String) i.next();

                // Each child folder is built through childOf, so a child name that would resolve
                // outside dir fails with an IOException and stops the job.
                downloadNamespace(session, namespace + "/" + subNamespace,
                        childOf(dir, subNamespace), lock, lockComment,
                        extractArchives, replaceExisting);
            }
        }
    }

    /**
     * Resolves name inside dir and rejects any result that falls outside it after
     * canonicalisation; with dir /out, the name "../etc" resolves to /etc and throws.
     */
    private static File childOf(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling that shares a prefix, such as /out2 against /out,
        // from passing the startsWith test.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    /**
     * ProgressTracker callback: each call counts one more decompressed entry.
     */
    @Override
    public void awaitCompletion() {
        decompressedCount += 1;
    }

    /**
     * ProgressTracker callback: adds the reported byte increment to the decompressed size.
     */
    @Override
    public void onProgress(long incrementInBytes) {
        decompressedSize += incrementInBytes;
    }
}
