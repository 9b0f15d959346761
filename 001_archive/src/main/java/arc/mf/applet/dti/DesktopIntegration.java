/*
 * Applet that lets a web page drive local desktop work: listing and checking files, counting and
 * deleting them, uploading and downloading assets, a local XML database, and launching external
 * programs. init works out the server connection from the applet's code base, then prepares the
 * local cache directory, the database and the working directory. Most public methods take an XML
 * request string, parse it and build a task object. Short tasks run through submitAndWait and
 * their result is returned directly. Long tasks are registered with JobManager and return a
 * ticket, which statusOfJob, describeJob, terminateJob and removeJob take back in the same XML
 * form.
 */
package arc.mf.applet.dti;

import arc.xml.xpath.XPath;
import archive.ImportJob;
import archive.ExternalAppLauncher;
import archive.DirectoryLister;
import archive.FileLister;
import archive.FileAndDirectoryLister;
import archive.RootDirectoryLister;
import archive.ProxyAuthenticationCheck;
import archive.DBCreateTask;
import archive.DBDeleteTask;
import archive.DBRetrieveTask;
import archive.DBSearchTask;
import archive.DBUpdateTask;
import archive.JobManager;
import archive.AppletSession;
import archive.DirectoryHolder;
import archive.AssetUploadJob;
import archive.AssetDownloadJob;
import archive.DeletableFileCheck;
import archive.ConnectionProbe;
import archive.Bootstrap;
import archive.VersionInfo;
import archive.DirectoryExistsCheck;
import archive.ExternalAppExistsCheck;
import archive.FileCountJob;
import archive.FileExistsCheck;
import archive.FileRecord;
import archive.FileDeleteTask;
import archive.ConfigLocator;
import archive.XmlStringWriter;
import archive.XmlElement;
import arc.mf.applet.dti.db.XmlDB;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Mediaflux Desktop Applet. 
 */
public class DesktopIntegration extends JApplet {

	/**
	 * Used when the code base URL gives no explicit port and the protocol is not https.
	 */
	public static final int DEFAULT_HTTP_PORT = 80;

	/**
	 * Used when an https code base URL gives no explicit port.
	 */
	public static final int DEFAULT_HTTPS_PORT = 443;

	public static final String SERVICE_CREATE = "asset.create";

	public static final String SERVICE_ASSET_GET = "asset.get";

	public static final String DEFAULT_LAUNCHER = "/bin/cat";

	/**
	 * The application cache directory.
	 */
	private File localDir = null;

	/**
	 * Indicates whether the database is accessible and created successfully.
	 */
	private boolean dbAvailable = false;

	/**
	 * Indicates whether the local setup has completed.
	 */
	private boolean ready = false;

	/**
	 * Initialise the connection and the local directory of the DTI applet.
	 */
	@Override
	public void init() {

		// The connection goes back to the host the applet was loaded from.
		String host = getCodeBase().getHost();
		boolean encrypted = false;
		// The scheme is compared case-insensitively, and any protocol other than https counts as
		// unencrypted.
		if (getCodeBase().getProtocol().equalsIgnoreCase("https")) {
			encrypted = true;
		}
		int port = getCodeBase().getPort();
		if (port == (-1)) {
			if (encrypted) {
				port = DEFAULT_HTTPS_PORT;
			} else {
				port = DEFAULT_HTTP_PORT;
			}
		}

		System.out.println("DTI: Init: version=" + this.version() + ", host="
				+ host + ", port=" + port + ", encrypted=" + encrypted);

		// Any Throwable is printed and swallowed, so init always returns normally. If connect or
		// config lookup fails, setup is skipped and ready stays false, which callers can detect
		// through isReady.
		try {

			// Connect the HTTP(S) communication.
			ConnectionProbe.connect(host, port, encrypted);

			// Locate the DTI configuration directory.
			this.localDir = new ConfigLocator().getConfigFile("DTI");

			// Setup local directory.
			this.setupLocalDirectory(localDir);

			// Runs only after the local directory setup has returned.
			Bootstrap.initialize();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setup local file caching system.
	 */
	private void setupLocalDirectory(File localDir) {

		// Starts as true and is cleared by either of the failures below; a failed mkdirs also
		// skips opening the database.
		this.dbAvailable = true;

		if (!localDir.exists()) {

			// mkdirs also creates any missing parent directories.
			if (!localDir.mkdirs()) {
				System.out.println("DTI: ERROR: failed to make local DTI directory: " + localDir);
				this.dbAvailable = false;
			}
		}

		if (dbAvailable) {
			// The database file lives directly inside the configuration directory. A failure to
			// open it is printed and only clears dbAvailable, so setup continues.
			File dbFile = new File(localDir, ".DB");
			try {
				XmlDB.open(dbFile);
			} catch (Throwable e) {
				e.printStackTrace();
				this.dbAvailable = false;
			}
		}

		// The working directory is set and ready becomes true even when the database is
		// unavailable. So ready means that setup ran, not that the database works.
		DirectoryHolder.setBaseDir(new File(localDir, "Working"));
		this.ready = true;
	}

	/**
	 * Returns the version of the DTI applet.
	 * 
	 * @return version string.
	 */
	public String version() {
		
		return VersionInfo.version();
	}

	/**
	 * Return the applet information.
	 * 
	 */
	@Override
	public String getAppletInfo() {
		
		return "Desktop Integration for Mediaflux Desktop";
	}

	/**
	 * Are resources setup and directories established for the DTI session?
	 * 
	 * @return <code>true</code> if DTI is ready.
	 */
	public boolean isReady() {
		
		return this.ready;
	}

	/**
	 * Test to see if the user needs to authenticate with the proxy
	 * 
	 * @param proxy Proxy (host:port)
	 * @return true if you need to authenticate
	 */
	public boolean requireProxyAuthentication(String proxy) {
		// isRequired is read only after submitAndWait has returned. The existence checks and
		// database tasks below follow the same pattern.
		ProxyAuthenticationCheck ce = new ProxyAuthenticationCheck(proxy);
		ce.submitAndWait();
		return ce.isRequired();
	}

	/**
	 * Tell the connection probe what the proxy user authentication credentials
	 * are
	 * 
	 * @param host     The proxy host (no port)
	 * @param user     User ID
	 * @param password Password
	 */
	public boolean setProxyUser(String host, String user, String password) {
		// Returns the probe's own success flag unchanged.
		return ConnectionProbe.authenticate(host, user, password);
	}

	/**
	 * Pass the HTTP cookie to the connection probe.
	 * 
	 * @param domain Cookie string
	 */
	public void setHttpCookie(String domain) {
		
		ConnectionProbe.setDomain(domain);
	}

	/**
	 * Start the DTI applet.
	 */
	@Override
	public synchronized void start() {

		System.err.println("Starting DTI applet");

		// start and stop are both synchronized on the applet, so a session start and stop never
		// run at the same time.
		AppletSession.start();
	}

	/**
	 * Stop the applet.
	 */
	@Override
	public synchronized void stop() {

		System.err.println("Stopping DTI applet");

		AppletSession.stop();
	}

	/**
	 * Get the absolute path to the application's local working directory.
	 * 
	 * @return The absolute path to the local working directory.
	 */
	public String workAreaPath() {
		
		// The base directory is assigned in setupLocalDirectory, so this relies on init having
		// reached that step.
		return DirectoryHolder.getBaseDir().getAbsolutePath(); // as a string
	}

	public String listRootDirectories() {
		
		return new RootDirectoryLister().list();
	}

	public String listFilesAndDirectories(String parentDirectoryPath) {
		
		return new FileAndDirectoryLister(parentDirectoryPath).list();
	}

	public String listDirectories(String parentDirectoryPath) {
		
		return new DirectoryLister(parentDirectoryPath).list();
	}

	public String listFiles(String parentDirectoryPath) {
		
		return new FileLister(parentDirectoryPath).list();
	}

	public boolean fileExists(String path) {
		
		FileExistsCheck fc = new FileExistsCheck(path);
		fc.submitAndWait();
		return fc.isExists();
	}

	public boolean directoryExists(String path) {
		
		DirectoryExistsCheck dc = new DirectoryExistsCheck(path);
		dc.submitAndWait();
		return dc.isExists();
	}

	public long numberOfFiles(String localPath) {
		
		// Counts on the calling thread, unlike countFiles and countReadableFiles, which hand the
		// work to a job and return a ticket.
		File f = new File(localPath);
		return this.countFilesRecursive(f);
	}

	/**
	 * A regular file counts as 1, and a directory is the sum of its children; directories
	 * themselves add nothing. For example, a directory holding a.txt and sub/b.txt gives 2.
	 */
	private long countFilesRecursive(File dir) {
		
		if (dir.isFile())
			return 1;
		// It is a directory ...
		long sum = 0;
		// listFiles also returns null for a path that does not exist, so a missing path counts as
		// 0. Symbolic links to files are still counted through isFile.
		File[] files = dir.listFiles();
		// Unreadable directories contribute no files
		if (files == null)
			return sum;
		for (int i = 0; i < files.length; i++) {
			// Symbolic links to directories below the starting path are not followed
			if (files[i].isDirectory() && Files.isSymbolicLink(files[i].toPath()))
				continue;
			sum += countFilesRecursive(files[i]);
		}
		return sum;
	}

	public String countReadableFiles(String localPath) throws IOException {
		
		// Differs from countFiles only in passing true as the second constructor argument.
		FileCountJob job = new FileCountJob(new File(localPath), true);
		job.submit();
		// The job is started and then registered, and the ticket JobManager assigns is what the
		// job-query methods expect back inside a result element.
		long ticket = JobManager.submit(job);
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.getResult();
	}

	public String countFiles(String localPath) throws IOException {
		
		FileCountJob job = new FileCountJob(new File(localPath), false);
		job.submit();
		long ticket = JobManager.submit(job);
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.getResult();
	}

	public String canDeleteFileOrDirectory(String localPath) throws IOException {
		
		DeletableFileCheck fch = new DeletableFileCheck(localPath);
		fch.submitAndWait();
		// The boolean reported in can-delete comes from awaitCompletion, called after the task was
		// submitted and waited on.
		boolean b = fch.awaitCompletion();
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.addBoolean("can-delete", b);
		w.pop();
		return w.getResult();
	}

	public String deleteFileOrDirectory(String localPath) throws IOException {
		
		FileDeleteTask task = new FileDeleteTask(localPath);
		task.submitAndWait();
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("nb-directories", task.getDirCount());
		w.add("nb-files", task.getFileCount());
		// The failed element is written only when the task reports a failed path. The directory
		// and file counts are always present.
		if (task.getFailedPath() != null) {
			w.add("failed", task.getFailedPath());
		}
		w.pop();
		return w.getResult();
	}

	/*
	 * Import a list of asset files.
	 */
	public String importAssets(String serverURL, String importSpecs)
			throws ExSyntaxError, XPath.ExInvalid, IOException {
		
		XmlElement doc = (new XmlDoc()).parse(importSpecs);
		// namespace, geoshape, meta and related are read once and shared by every FileRecord,
		// while path and profile are read per file element.
		String ns = doc.selectValue("namespace");
		XmlElement geoshape = doc.findElement("geoshape");
		XmlElement meta = doc.findElement("meta");
		XmlElement related = doc.findElement("related");
		Collection files = doc.selectList("file");
		// With no file elements, no job is created and null is returned instead of a ticket.
		if (files == null) {
			return null;
		}
		Vector frs = new Vector(files.size());
		Iterator it = files.iterator();
		while (it.hasNext()) {
			XmlElement e = (XmlElement) it.next();
			String fpath = e.selectValue("path");
			String profile = e.selectValue("profile");
			// Every record is built with the constant true in the same argument position.
			FileRecord fr = new FileRecord(fpath, ns, geoshape, meta, true,
					related, profile);
			frs.add(fr);
		}
		ImportJob importJob = new ImportJob(serverURL, frs);
		importJob.submit();
		long ticket = JobManager.submit(importJob);
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.getResult();
	}

	/**
	 * Private method to create and modify an asset.
	 */
	private String createOrModifyAsset(String serverURL, String requestSpecs)
			throws ExSyntaxError, XPath.ExInvalid, IOException {
		
		XmlElement doc = (new XmlDoc()).parse(requestSpecs);
		// An absent id becomes -1 and an absent only-if-time attribute becomes 0. createAsset and
		// modifyAsset send identical calls, so any difference comes only from what the request
		// contains.
		long id = doc.selectLongOr("id", -1);
		String ns = doc.selectValue("namespace");
		String name = doc.selectValue("name");
		String pcid = doc.selectValue("pcid");
		List acl = doc.selectList("acl");
		XmlElement meta = doc.findElement("meta");
		boolean replaceAllMeta = doc.selectBoolean("replace-all-meta");
		long onlyIfTime = doc.selectLongOr("replace-all-meta/@only-if-time", 0);
		XmlElement geoshape = doc.findElement("geoshape");
		XmlElement related = doc.findElement("related");
		List files = doc.selectList("file");
		// Without file elements the method returns null and submits nothing.
		if (files == null) {
			return null;
		}
		Vector fds = new Vector(files.size());

		Iterator it = files.iterator();
		while (it.hasNext()) {
			XmlElement e = (XmlElement) it.next();
			String fpath = e.selectValue("path");
			// Only each file's path is kept; the upload job gets the paths in document order.
			fds.add(fpath);
		}
		AssetUploadJob createOrModifyJob = new AssetUploadJob(serverURL, id, ns, name, pcid,
				geoshape, acl, meta, replaceAllMeta, onlyIfTime, related, fds);
		createOrModifyJob.submit();
		long ticket = JobManager.submit(createOrModifyJob);
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.getResult();
	}

	public String createAsset(String serverURL, String requestSpecs)
			throws ExSyntaxError, XPath.ExInvalid, IOException {
		
		// Identical to modifyAsset; both delegate with the request unchanged.
		return createOrModifyAsset(serverURL, requestSpecs);
	}

	public String modifyAsset(String serverURL, String requestSpecs)
			throws ExSyntaxError, XPath.ExInvalid, IOException {
		
		return createOrModifyAsset(serverURL, requestSpecs);
	}

	public String statusOfJob(String jobTicket) {
		
		// Expects XML with a ticket element, such as the result string returned by countFiles,
		// importAssets or downloadAssets.
		XmlElement e = (new XmlDoc()).parse(jobTicket);
		long ticket = e.selectLong("ticket");
		return JobManager.status(ticket);
	}

	/*
	 * Returns detail info of a job specified by the given ticket.
	 */
	public String describeJob(String jobTicket) throws IOException {
		
		XmlElement e = (new XmlDoc()).parse(jobTicket);
		long ticket = e.selectLong("ticket");
		return JobManager.describe(ticket);
	}

	public String describeAllJobs() throws IOException {
		
		return JobManager.describeAll();
	}

	public void terminateJob(String termJobString) {
		
		XmlElement e = (new XmlDoc()).parse(termJobString);
		long ticket = e.selectLong("ticket");
		// The remove flag is passed on, so terminating can also drop the job from JobManager in
		// the same call.
		boolean remove = e.selectBoolean("remove");
		JobManager.terminate(ticket, remove);
	}

	public boolean removeJob(String ticket) {
		
		XmlElement e = (new XmlDoc()).parse(ticket);
		long t = e.selectLong("ticket");
		return JobManager.remove(t);
	}

	public String searchDB(String dbAccessString) throws ExSyntaxError,
			XPath.ExInvalid, IOException {
		
		// Searches the named local database document with the given xpath.
		XmlElement e = (new XmlDoc()).parse(dbAccessString);
		String document = e.selectValue("document");
		String xpath = e.selectValue("xpath");
		DBSearchTask s = new DBSearchTask(document, xpath);
		s.submitAndWait();
		Collection ids = s.getIds();
		// A null id collection yields null, while an empty one yields a results element with no id
		// children.
		if (ids == null) {
			return null;
		}
		XmlStringWriter w = new XmlStringWriter();
		w.push("results");
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			// Each id is unboxed from Long, so the task must supply Long values.
			w.add("id", ((Long) (it.next())).longValue());
		}
		w.pop();
		return w.getResult();
	}

	public long createDB(String dbAccessString) throws ExSyntaxError,
			XPath.ExInvalid {
		
		XmlDoc docParser = new XmlDoc();
		XmlElement se = docParser.parse(dbAccessString);
		String document = se.selectValue("document");
		// The xml element's text is itself an XML string, parsed with the same parser into the
		// record to store.
		XmlElement xml = (XmlElement) docParser.parse(se
				.selectValue("xml"));
		DBCreateTask job = new DBCreateTask(document, xml);
		job.submitAndWait();
		// The returned id is what retrieveDB, updateDB and deleteDB take in their id element.
		return job.getId();
	}

	public String retrieveDB(String dbAccessString) throws ExSyntaxError,
			XPath.ExInvalid {
		
		XmlElement e = (new XmlDoc()).parse(dbAccessString);
		String document = e.selectValue("document");
		long id = e.selectLong("id");
		DBRetrieveTask job = new DBRetrieveTask(document, id);
		job.submitAndWait();
		// Returns the stored record as its string form.
		return job.getDocument().toString();
	}

	public void updateDB(String dbAccessString) throws ExSyntaxError,
			XPath.ExInvalid {
		
		XmlDoc docParser = new XmlDoc();
		XmlElement e = docParser.parse(dbAccessString);
		String document = e.selectValue("document");
		long id = e.selectLong("id");
		// The replacement content is embedded as an XML string and parsed the same way as in
		// createDB.
		XmlElement xml = (XmlElement) docParser.parse(e
				.selectValue("xml"));
		DBUpdateTask job = new DBUpdateTask(document, id, xml);
		job.submitAndWait();
	}

	public void deleteDB(String dbAccessString) throws ExSyntaxError,
			XPath.ExInvalid {
		
		XmlElement e = (new XmlDoc()).parse(dbAccessString);
		String document = e.selectValue("document");
		long id = e.selectLong("id");
		DBDeleteTask job = new DBDeleteTask(document, id);
		job.submitAndWait();
	}

	public String downloadAssets(String serverURL, String assetSpecs)
			throws ExSyntaxError, XPath.ExInvalid, IOException {
		
		XmlElement doc = (new XmlDoc()).parse(assetSpecs);
		Collection ids = doc.selectNodes("id");
		Collection namespaces = doc.selectNodes("namespace");
		// lock, decompress and overwrite each default to false when absent.
		boolean lck = doc.selectBooleanOr("lock", false);
		String comment = doc.selectValue("comment");
		boolean decompress = doc.selectBooleanOr("decompress", false);
		boolean overwrite = doc.selectBooleanOr("overwrite", false);
		String to = doc.selectValue("to");
		// The destination comes from the to element; new File throws NullPointerException if that
		// value is null.
		File toDir = new File(to);

		AssetDownloadJob downloadJob = new AssetDownloadJob(serverURL, ids, namespaces, lck, comment,
				decompress, toDir, overwrite);
		downloadJob.submit();
		long ticket = JobManager.submit(downloadJob);
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.getResult();
	}

	public boolean externalApplicationExists(String applicationName) {
		
		ExternalAppExistsCheck ec = new ExternalAppExistsCheck(applicationName);
		ec.submitAndWait();
		return ec.isFound();
	}

	public long launchExternalApplication(String launchString)
			throws ExSyntaxError, XPath.ExInvalid {
		
		Collection args = new XmlDoc().parse(launchString)
				.selectNodes("arg");
		// The array is sized from the arg node count, and each node value is cast to String, in
		// document order.
		String[] argss = new String[args.size()];
		Iterator it = args.iterator();
		int i;
		for (i = 0; it.hasNext(); i++) {
			argss[i] = (String) (it.next());
		}
		System.out.println("DTI - launching: ");
		// Each argument is logged with its index before launching, for example "[0]:
		// /usr/bin/open".
		for (int j = 0; j < argss.length; j++) {
			System.out.println("  [" + j + "]: " + argss[j]);
		}
		ExternalAppLauncher launchJob = new ExternalAppLauncher(argss);
		launchJob.submitAndWait();
		// Returns the identifier the launcher assigned once submitAndWait has finished.
		return launchJob.getLaunchId();
	}

}
