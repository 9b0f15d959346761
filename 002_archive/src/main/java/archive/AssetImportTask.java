/*
 * Runs an asset import as an agent task. doWork copies the task's settings into a CompileOptions,
 * builds a Profile, starts one FileStatistics task per input path, then drives FileSystemCompiler
 * runs over a connection taken from the routing table. The task listens to each compiler, so the
 * report callbacks fill the progress fields that writeDetailsXml renders. abort stops the base
 * task first and then terminates the compiler held at that moment.
 */
package archive;

import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.parser.ExSyntaxError;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.dti.agent.modules.asset.AssetImportProfile;
import arc.mf.dti.agent.modules.asset.AssetImportProfile.ExNotFound;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.task.Task;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AssetImportTask extends Task implements ProfileEventListener
{

	/**
	 * -1 means no target asset; doWork then leaves the session id unset, and writeDetailsXml
	 * writes the namespace instead.
	 */
	private long assetId;
	private String namespace;
	private String assetName;
	private String assetType;
	private String category;
	private String description;
	private boolean collection;
	private boolean recursive;
	private XmlElement meta;
	private boolean metaOverwrite;
	private boolean skipChecks;
	private boolean replaceExisting;
	private String exportFolder;
	private XmlElement options;
	private XmlElement extraOptions;
	private String profile;
	private Map variables;
	/**
	 * -1 means no compression, which together with a null profile name selects the "all" profile.
	 */
	private int compression;
	private Collection files;
	private FileSystemCompiler compiler;
	private List fileTasks;
	private String currentFile;
	private ProgressState currentState;
	private long currentSize;
	private long processedCount;
	/**
	 * Holds bytes from reportProgress plus the sizes of skipped files, and is the numerator of the
	 * reported percent.
	 */
	private long processedSize;
	private long skippedCount;
	/**
	 * Keeps at most 100 paths, while ignoredCount counts every reported path.
	 */
	private Collection ignoredFiles;
	private long ignoredCount;
	/**
	 * Both maxFiles and priority use -1 to leave their option unset in doWork.
	 */
	private int maxFiles;
	private int priority;

	/**
	 * Targets a namespace, with the asset id fixed at -1; only this form sets the category and the
	 * extra options.
	 */
	public AssetImportTask(String action, String namespace, String assetName, String assetType, String category, String description, boolean collection, boolean recursive, XmlElement meta,
			boolean metaOverwrite, boolean skipChecks, boolean replaceExisting, XmlElement options, XmlElement extraOptions, String profile, int compression, String exportFolder,
			Collection files, int maxFiles, int priority)
	{
		super(null, "asset.import", action);
		this.assetId = -1;
		this.namespace = namespace;
		this.assetName = assetName;
		this.assetType = assetType;
		this.category = category;
		this.description = description;
		this.collection = collection;
		this.recursive = recursive;
		this.meta = meta;
		this.skipChecks = skipChecks;
		this.replaceExisting = replaceExisting;
		this.metaOverwrite = metaOverwrite;
		this.exportFolder = exportFolder;
		this.options = options;
		this.extraOptions = extraOptions;
		this.profile = profile;
		this.compression = compression;
		this.files = files;
		this.ignoredFiles = new Vector();
		this.ignoredCount = 0;
		this.maxFiles = maxFiles;
		this.priority = priority;
		this.processedCount = 0;
		this.processedSize = 0;
		this.skippedCount = 0;
		this.fileTasks = null;
		this.currentFile = null;
		this.currentState = null;
	}

	/**
	 * Targets an existing asset id; namespace, category and extraOptions stay null, and the
	 * counters keep their default of zero.
	 */
	public AssetImportTask(String action, long assetId, String assetName, String assetType, String description, boolean collection, boolean recursive, XmlElement meta,
			boolean metaOverwrite, boolean skipChecks, boolean replaceExisting, XmlElement options, String profile, int compression, String exportFolder, Collection files,
			int maxFiles, int priority)
	{
		super(null, "asset.import", action);
		this.assetId = assetId;
		this.assetName = assetName;
		this.collection = collection;
		this.recursive = recursive;
		this.assetType = assetType;
		this.description = description;
		this.meta = meta;
		this.metaOverwrite = metaOverwrite;
		this.skipChecks = skipChecks;
		this.replaceExisting = replaceExisting;
		this.exportFolder = exportFolder;
		this.options = options;
		this.profile = profile;
		this.compression = compression;
		this.files = files;
		this.ignoredFiles = new Vector();
		this.ignoredCount = 0;
		this.maxFiles = maxFiles;
		this.priority = priority;
	}

	public void setVariables(Map variables)
	{
		this.variables = variables;
	}

	@Override
	protected void doWork() throws ConstructMetadataException, FileSystemCompiler.ExTerminated, ExSyntaxError, ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer,
			ExSessionInvalid, ExNotFound, RoutingTable.ExNoRoute, arc.xml.xpath.ExSyntaxError, ExInvalid, IOException
	{
		// Without a file list there is nothing to import, so no profile, statistics or connection
		// is created.
		if (files == null) return;
		CompileOptions coptions = new CompileOptions();
		if (assetId != -1)
		{
			coptions.setSessionId(assetId);
		}
		coptions.setName(assetName);
		coptions.setType(assetType);
		coptions.setModel(category);
		coptions.setDescription(description);
		coptions.setOptional(collection);
		coptions.setLocked(recursive);
		coptions.setNamespace(namespace);
		// 4 is only the default retry count; a non-negative priority below replaces it.
		coptions.setRetryCount(4);
		coptions.setMeta(meta, metaOverwrite);
		coptions.setGeoShape(options);
		coptions.setPayload(extraOptions);
		coptions.setVariables(variables);
		coptions.setTemporary(skipChecks);
		coptions.setPersistent(replaceExisting);
		coptions.setTitle(exportFolder);
		if (maxFiles > -1)
		{
			coptions.setBufferSize(maxFiles);
		}
		if (priority > -1)
		{
			coptions.setRetryCount(priority);
		}

		Profile profile0 = buildProfile(profile, compression);
		// The statistics tasks start before compiling so that writeDetailsXml can total their
		// counts and sizes while the import runs.
		buildFileTasks();
		// A named profile, or no compression, compiles each path separately from its own root.
		// Otherwise every path goes through one compile rooted at the common ancestor of all
		// paths.
		if (profile != null || compression == -1)
		{
			for (Iterator iterator = files.iterator(); iterator.hasNext();)
			{
				String path = (String) iterator.next();
				File file = new File(path);
				FileSystemCompiler compiler = createCompiler(file, profile0);
				// A false result means an abort was requested, so the remaining paths are not
				// started.
				if (!compileWithRouting(compiler, new FileSystemTaskRunner(compiler, coptions))) break;
			}
		}
		else
		{
			coptions.setEnabled(false);
			List list = CollectionUtils.map(files, new StringToFileMapper(this));
			File file = FileDeleter.commonAncestor(list);
			FileSystemCompiler compiler = createCompiler(file, profile0);
			// The first construct of the profile is the matcher, and a FileListCursor feeds it
			// exactly the listed files.
			compileWithRouting(compiler, new FileCompileTask(compiler, (FileMatcher) profile0.getConstructs().get(0), coptions, new FileListCursor(list)));
		}
	}

	/**
	 * Stores the compiler through the synchronized setter so that abort can terminate the run that
	 * is currently active.
	 */
	private FileSystemCompiler createCompiler(File file, Profile profile)
	{
		FileSystemCompiler compiler =  new FileSystemCompiler(file, profile);
		compiler.addListener(this);
		setCompiler(compiler);
		return compiler;
	}

	/**
	 * Checks for an abort before opening a connection. The finally block closes the connection
	 * even when the compile throws, and true is returned only after the compile finishes normally.
	 */
	private boolean compileWithRouting(FileSystemCompiler compiler, FileSystemTaskRunner task) throws ConstructMetadataException, FileSystemCompiler.ExTerminated, RoutingTable.ExNoRoute,
			IOException
	{
		boolean flag = isAbortRequested();
		if (flag) return false;
		ServerConnection sc = RoutingTable.connect(getName());
		try
		{
			task.compile(sc);
		}
		finally
		{
			sc.close();
		}
		return true;
	}

	/**
	 * Submits one FileStatistics per path with argument 0 and keeps them in input order.
	 */
	private void buildFileTasks()
	{
		if (files == null) return;
		fileTasks = new ArrayList(files.size());
		for (Iterator iterator = files.iterator(); iterator.hasNext();)
		{
			String path = (String) iterator.next();
			File file = new File(path);
			FileStatistics fileTask = new FileStatistics(this, getName(), file);
			fileTask.submit(0);
			fileTasks.add(fileTask);
		}
	}

	/**
	 * Without a profile name, a single AlwaysTrueConstruct flagged true makes the rule.
	 * Compression -1 yields profile "all"; any other value is set on the rule and yields
	 * "archive". A named profile is loaded by task name through
	 * AssetImportProfile.loadImportProfile.
	 */
	private Profile buildProfile(String profile, int compression) throws ExSyntaxError, ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer,
			ExSessionInvalid, ExNotFound, RoutingTable.ExNoRoute, IOException
	{
		if (profile == null)
		{
			AlwaysTrueConstruct rule = new AlwaysTrueConstruct(null);
			rule.setFlag(Boolean.valueOf(true));
			if (compression == -1)
				return new Profile("all", null, rule);
			else
			{
				rule.setCompression(compression);
				return new Profile("archive", null, rule);
			}
		}
		else
		{
			return AssetImportProfile.loadImportProfile(getName(), profile);
		}
	}

	private synchronized void setCompiler(FileSystemCompiler compiler)
	{
		this.compiler = compiler;
	}

	@Override
	protected synchronized void writeDetailsXml(XmlWriter w, boolean brief) throws ExNoRootNode
	{
		// The asset id takes precedence over the namespace, and a set compression takes precedence
		// over the profile name.
		if (assetId != -1)
			w.writeLongElement("asset", assetId);
		else if (namespace != null) w.writeElement("namespace", namespace);
		if (assetName != null) w.writeElement("name", assetName);
		if (assetType != null) w.writeElement("type", assetType);
		if (description != null) w.writeElement("description", description);
		// The collection flag is written only for namespace-based imports.
		if (namespace != null) w.writeBooleanElement("collection", collection);
		if (meta != null) w.writeNode(meta);
		if (options != null) w.writeNode(options);
		if (compression != -1)
			w.writeIntElement("compression", compression);
		else if (profile != null) w.writeElement("profile", profile);
		w.startElement("files");
		if (files != null)
		{
			for (Iterator iterator = files.iterator(); iterator.hasNext();)
			{
				String path = (String) iterator.next();
				FileInfoWriter.write(w, new File(path));
			}
		}
		w.endElement();
		if (variables != null)
		{
			for (Iterator iterator = variables.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				w.writeElement("variable", new String[] { "name", (String) entry.getKey() }, (String) entry.getValue());
			}
		}
		if (fileTasks != null)
		{
			w.startElement("progress");
			// Totals stay "incomplete" while any statistics task has no end time.
			boolean complete = true;
			long count = 0L;
			long size = 0L;
			for (Iterator iterator = fileTasks.iterator(); iterator.hasNext();)
			{
				FileStatistics task = (FileStatistics) iterator.next();
				if (!task.hasEndTime())
				{
					complete = false;
				}
				count = count + task.getFileCount();
				size = size + task.getTotalSize();
			}
			// The total is raised to processedSize so the percent cannot pass 100. For example,
			// 300 processed bytes against 200 counted gives a total of 300 and 100%.
			if (size < processedSize)
			{
				size = processedSize;
			}
			// A zero total reports 0 rather than dividing by zero. For example, 50 of 200 bytes
			// gives 25.0.
			double percentage = ((double) size == 0) ? 0 : (((double) processedSize / (double) size) * 100);
			w.writeDoubleElement("percent", percentage);
			w.writeLongElement("total-nb-files", new String[] { "complete", String.valueOf(complete) }, count);
			w.writeLongElement("total-size", size);
			// The current-file block disappears after reportResult clears the file.
			if (currentFile != null)
			{
				w.writeElement("current-file", currentFile);
				if (currentState != null) w.writeElement("current-state", currentState.toString());
				w.writeLongElement("current-size", currentSize);
			}
			w.writeLongElement("processed-nb", processedCount);
			w.writeLongElement("processed-size", processedSize);
			w.writeLongElement("skipped-nb", skippedCount);
			w.endElement();
		}
		if (!ignoredFiles.isEmpty())
		{
			w.startElement("ignored");
			for (Iterator iterator = ignoredFiles.iterator(); iterator.hasNext();)
			{
				String path = (String) iterator.next();
				w.writeElement("file", path);
			}
			w.writeLongElement("total", ignoredCount);
			w.endElement();
		}
	}

	/**
	 * reportStart, reportMatch and reportEnd mark the current file as analyzing, consuming or
	 * waiting, together with its size.
	 */
	@Override
	public void reportStart(FileMatcher rule, String file, long size)
	{
		currentFile = file;
		currentState = ProgressState.ANALYZING;
		currentSize = size;
	}

	@Override
	public void reportEnd(FileMatcher rule, String file, long size)
	{
		currentFile = file;
		currentState = ProgressState.WAITING;
		currentSize = size;
	}

	@Override
	public synchronized void reportMatch(FileMatcher rule, String file, long size)
	{
		currentFile = file;
		currentState = ProgressState.CONSUMING;
		currentSize = size;
	}

	@Override
	public void reportProgress(long bytes)
	{
		processedSize = processedSize + bytes;
	}

	/**
	 * Each result adds one to the processed count and clears the current file.
	 */
	@Override
	public synchronized void reportResult(FileMatcher rule, String assetName, long id)
	{
		processedCount++;
		currentFile = null;
	}

	/**
	 * After 150 calls the list holds the first 100 paths, and the total reads 150.
	 */
	@Override
	public synchronized void reportEnter(FileMatcher rule, String path)
	{
		if (ignoredFiles.size() < 100) ignoredFiles.add(path);
		ignoredCount++;
	}

	/**
	 * Terminates the compiler only when the base abort succeeds; the result mirrors the base
	 * result.
	 */
	@Override
	public boolean abort()
	{
		if (super.abort())
		{
			if (compiler != null)
			{
				compiler.terminate();
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void reportError(FileMatcher rule, String path, Throwable t)
	{
		super.setError(t);
	}

	/**
	 * Returns the task state to running once the compiler leaves a path.
	 */
	@Override
	public void reportLeave(FileMatcher rule, String path)
	{
		super.setState(TaskState2.RUNNING);
	}

	/**
	 * A skipped file counts as processed in both count and size, so the percent still advances
	 * past it.
	 */
	@Override
	public void reportSkip(FileMatcher rule, String path, long size)
	{
		currentState = ProgressState.SKIPPED;
		processedCount++;
		processedSize = processedSize + size;
		skippedCount++;
	}
}
