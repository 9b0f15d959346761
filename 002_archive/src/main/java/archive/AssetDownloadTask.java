/*
 * Downloads server assets into a local file or folder, tracking progress and running follow-up
 * tasks when the download ends. doWork opens a session and counts and sizes the selection. It then
 * optionally opens a DownloadIndex, and either pages through a query or walks an explicit asset
 * list, calling downloadAsset for each asset. downloadAsset fetches the asset's values, resolves
 * its local path, then transcodes or fetches its content and hands each stream to exportContent,
 * which copies it to a file or unpacks it as an archive. After the assets come licences, the
 * record export, closing the index and a CSV metadata dump. The counters are shared between these
 * steps and the extraction callbacks and are read by writeDetailsXml; cleanup tasks run on
 * completion, and finish tasks run on failure or abort.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.mf.dti.agent.ApplicationManager;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import arc.archive.ArchiveRegistry;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.dti.agent.ApplicationManager.ExNoDesktop;
import arc.mf.dti.agent.server.RoutingTable;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;
import arc.mf.dti.agent.task.Task;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * The class is both the agent Task and the extraction listener that ArchiveExtractor is given, so
 * unpacked entries feed the same counters that writeDetailsXml reports.
 */
public class AssetDownloadTask extends Task implements TaskListener2 {



	/**
	 * Explicit AssetRef2 selection. When it is non-null, counts and sizes come from it, but doWork
	 * downloads through the query path whenever whereClause or namespaces is set.
	 */
	private Collection assets;
	/**
	 * Namespace strings; namespacesWhere turns each one into a ">=" test in the query filter.
	 */
	private Collection namespaces;
	private String whereClause;
	private boolean transcode;
	/**
	 * When true, "asset has content" is ANDed into the count, size and download queries.
	 */
	private boolean hasContentOnly;
	/**
	 * Passed as exportContent's readOnly flag, which selects archive extraction, and recorded as
	 * the index's decompress setting. For explicit asset lists, each AssetRef2's getWithContent()
	 * is passed in its place.
	 */
	private boolean readOnly;
	/**
	 * Adds asset.lock to each asset's request. When set, extraction gets keepOriginal false, and
	 * copied files are not marked read-only.
	 */
	private boolean lock;
	private boolean keepOriginal;
	private String targetType;
	/**
	 * Either a folder or a single target file. A per-asset name is joined onto it only when it
	 * exists as a directory at download time.
	 */
	private File destination;
	private String templateName;
	/**
	 * Metadata profile name. downloadAsset receives it as transcodeName, and a non-null value
	 * makes it write a .meta.xml file beside each asset.
	 */
	private String profile;
	/**
	 * XPaths whose values become the asset's subdirectory path. They take precedence over
	 * pathDepth.
	 */
	private List pathElements;

	/**
	 * Set by updateCounts before any download. totalSize is the denominator of the percent that
	 * writeDetailsXml reports.
	 */
	private long totalCount;
	private long totalSize;

	/**
	 * downloadedCount grows by one per asset that downloadAsset reports as written. downloadedSize
	 * grows through addDownloadedSize.
	 */
	private long downloadedCount;
	private long downloadedSize;

	/**
	 * Updated by the onFinish and onProgress callbacks while archives are extracted.
	 */
	private long decompressedCount;
	private long decompressedSize;

	/**
	 * Number of trailing namespace segments that trimPath keeps as subdirectories; 0 or less keeps
	 * none.
	 */
	private int pathDepth;
	/**
	 * Decides what happens when a target exists: OVERWRITE deletes it, RENAME picks the next free
	 * name, and any other value skips the write.
	 */
	private ExistingFileAction overwriteMode;

	/**
	 * Created lazily as Vectors by the add methods; null means nothing has been registered.
	 */
	private List cleanupTasks;
	private List finishTasks;

	private boolean writeIndex;

	/**
	 * -1 means no asset has been started yet, and writeDetailsXml then omits the current-asset
	 * elements.
	 */
	private long currentId;
	private long currentVersion;
	private long currentSize;
	private ExportFilesSpec licences;
	private TranscodeSet transcodeRules;
	/**
	 * When non-null, a record is exported after the downloads; its parent id also decides whether
	 * queryLatestStime runs.
	 */
	private AssetCollectionInfo assetRecord;
	/**
	 * XPath whose value the download query returns under ename "ename". assetFileName prefers that
	 * value as the file name.
	 */
	private String orderField;

	private String context;





	/**
	 * Builds a task that has not run yet: it stores the query and options, zeroes every counter
	 * and sets currentId to -1. The parameter tracsnode is stored as transcode.
	 */
	public AssetDownloadTask(String taskName, Collection assets, Collection namespaces,
			String whereClause, boolean tracsnode, boolean hasContentOnly, boolean writeIndex,
			boolean readOnly, boolean lock, boolean keepOriginal, String targetType, 
			File destination, int pathDepth, ExistingFileAction overwriteMode, String profile,
			String templateName, List pathElements, ExportFilesSpec licences, TranscodeSet transcodeRules,
			AssetCollectionInfo assetRecord, String orderField, String context){
		
		super(null, "asset.download", taskName);

		//query
		this.assets = assets;
		this.namespaces = namespaces;
		this.whereClause = whereClause;

		//options
		this.transcode = tracsnode;
		this.hasContentOnly = hasContentOnly;
		this.readOnly = readOnly;
		this.lock = lock;
		this.keepOriginal = keepOriginal;
		this.targetType = targetType;
		this.pathDepth = pathDepth;
		this.overwriteMode = overwriteMode;
		this.profile = profile;
		this.templateName = templateName;
		this.pathElements = pathElements;

		//destination
		this.destination = destination;

		//index
		this.writeIndex = writeIndex;

		//counters
		this.totalCount = 0;
		this.totalSize = 0;
		this.downloadedCount = 0;
		this.downloadedSize = 0;
		this.decompressedCount = 0;
		this.decompressedSize = 0;
		this.cleanupTasks = null;

		this.currentId = -1;
		this.currentVersion = 0;
		this.currentSize = 0;

		// Defaulting to "name" means the download query always has an xpath for the "ename" value.
		this.orderField = (orderField == null) ? "name" : orderField;
		this.context = context;

		this.licences = licences;

		this.transcodeRules = transcodeRules;

		this.assetRecord = assetRecord;
	}





	/**
	 * Builds an already finished download of an existing file, so no server work is done. Counts
	 * are 1 and both sizes are the file's length, which gives a 100 percent report; for a missing
	 * file File.length() is 0, so totalSize is 0 and the percent is reported as 0.
	 */
	public AssetDownloadTask(File destination){

		super(null, "asset.download", null);

		//query
		this.transcode = true;
		this.hasContentOnly = true;
		this.assets = null;
		this.namespaces = null;

		//options
		this.lock = false;
		this.targetType = null;
		this.pathDepth = 0;
		this.overwriteMode = ExistingFileAction.RENAME;
		this.writeIndex = false;

		//destination
		this.destination = destination;

		//counters
		this.totalCount = 1;
		this.totalSize = destination.length();
		this.downloadedCount = 1;
		this.downloadedSize = destination.length();
		this.decompressedCount = 0;
		this.decompressedSize = 0;

		//current asset
		this.currentId = -1;
		this.currentVersion = 0;
		this.currentSize = 0;

		//order results
		this.orderField = "name";

		//context
		this.context = null;

		//licences
		this.licences = null;

		//transcode rules
		this.transcodeRules = null;

		//records
		this.assetRecord = null;

		//set task status
		super.setState(TaskState2.COMPLETED);

	}





	public File getDestination(){
	  	return this.destination;
	}





	@Override
	public synchronized void writeDetailsXml(XmlWriter out, boolean compact) {
		out.startElement("to");
		FileInfoWriter.write(out, this.destination);
		out.endElement();
		out.startElement("progress");
		out.writeDoubleElement("percent", (double) (totalSize==0 ? 0 : ((double) downloadedSize) / ((double) totalSize)*100.0));
		if(this.context!=null){
			out.writeElement("context", this.context);
		}
		out.startElement("total");
		out.writeLongElement("count", this.totalCount);
		out.writeLongElement("size", this.totalSize);
		out.endElement();
		out.startElement("downloaded");
		out.writeLongElement("count", this.downloadedCount);
		out.writeLongElement("size", this.downloadedSize);
		out.endElement();
		out.startElement("decompressed");
		out.writeLongElement("count", this.decompressedCount);
		out.writeLongElement("size", this.decompressedSize);
		out.endElement();
		// After the first downloadAsset call, currentId holds the last asset started, because
		// nothing resets it to -1.
		if(this.currentId != -1){
			out.writeLongElement("current-asset", new String[] { "version", String.valueOf(currentVersion) }, this.currentId);
			out.writeLongElement("current-size", this.currentSize);
		}
		out.endElement();
	}

	



	/**
	 * Synchronized so writeDetailsXml never reads a half-updated total.
	 */
	private synchronized void addDownloadedSize(long dsize){
		this.downloadedSize += dsize;
	}


	
	private synchronized void incrementDownloadedCount(){
		this.downloadedCount++;
	}



	/**
	 * Runs count then size. doWork calls it before opening the index because the index settings
	 * record both totals.
	 */
	private void updateCounts(ServerConnection session) throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid,
			ExSyntaxError,
			XPath.ExInvalid{
		queryCount(session);
		querySize(session);
	}





	/**
	 * With an explicit list, one asset.content.size call totals every id/version pair. Otherwise
	 * asset.query sums content/size over the filter. Example: namespaces a and b, content-only,
	 * clause X gives "(namespace>='a' or namespace>='b') and asset has content and X".
	 */
	private void querySize(ServerConnection session) throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid,
			ExSyntaxError,
			XPath.ExInvalid{

		if(assets!=null){
			//asset id query present
			XmlStringWriter w = new XmlStringWriter();
			w.add("display", "total");
			Iterator it = assets.iterator();
			while(it.hasNext()){
				AssetRef2 a = (AssetRef2) it.next();
				w.add("id", new String[] { "version", String.valueOf(a.getVersion()) }, a.getAssetId());
			}
			this.totalSize = session.execute("asset.content.size", w.getResult()).selectLong("total");
		}else{
			//where clause present
			XmlStringWriter w = new XmlStringWriter();
			w.add("action", "sum");
			w.add("xpath", "content/size");
			// The group of namespace tests is parenthesised only when the content filter follows.
			// The user clause is ANDed without parentheses, so an OR inside it binds with the
			// namespace tests.
			String where = namespacesWhere();
			if(this.hasContentOnly){
				if(where==null){
					where = "asset has content";
				}else{
					where = "(" + where + ") and asset has content";
				}
			}
			if(this.whereClause!=null){
				if(where==null){
					where = this.whereClause;
				}else{
					where = where + " and " + this.whereClause;
				}
			}
			w.add("where", where);
			XmlElement replyElement = session.execute("asset.query", w.getResult());
			// The sum arrives as a double and is truncated to long. An absent value, as when
			// nothing matches, gives 0.
			totalSize = (replyElement.selectValue("value") != null ? (long) replyElement.selectDouble("value") : 0);
		}

	}





	/**
	 * Builds exactly the same filter as querySize, so the count and the size describe one set;
	 * change both together.
	 */
	private void queryCount(ServerConnection session) throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid{

		 if(assets!=null){
			//asset id query present
			this.totalCount = ((long) this.assets.size());
		} else {
			//where clause present
			XmlStringWriter w = new XmlStringWriter();
			w.add("action", "count");
			String where = namespacesWhere();
			if(this.hasContentOnly){
				if(where==null){
					where = "asset has content";
				}else{
					where = "(" + where + ") and asset has content";
				}
			}
			if(this.whereClause!=null){
				if(where==null){
					where = this.whereClause;
				}else{
					where = where + " and " + this.whereClause;
				}
			}
			w.add("where", where);
			XmlElement replyElement = session.execute("asset.query", w.getResult());
			this.totalCount = (replyElement.selectLong("value") );
		}

	}



	/**
	 * Each namespace as a ">=" test on its escaped name, the tests ORed together; null without
	 * namespaces.
	 */
	private String namespacesWhere(){
		String where = null;
		if(this.namespaces!=null){
			Iterator it = this.namespaces.iterator();
			while(it.hasNext()){
				String nswhere = ("namespace>='" + TextUtils.escapeWith((String) it.next(), "\\", '\'') + "'");
				where = (where==null) ? nswhere : where + " or " + nswhere;
			}
		}
		return where;
	}

	/**
	 * Returns -1 when there is no record or no parent id. Otherwise it asks for the maximum stime
	 * over whereClause alone, falling back to -1 when the reply has no value. doWork uses the
	 * result as the starting point for latestStime.
	 */
	private long queryLatestStime(ServerConnection session) throws ServerClient.ExAuthenticationFailure,
		ServerClient.ExNoLicence,
		ServerClient.ExNotAuthorized,
		ServerClient.ExNotConnected,
		ServerClient.ExServer,
		ServerClient.ExSessionInvalid{

		long latestStime = -1;
		if(this.assetRecord==null || this.assetRecord.getParentId()==null){
			return latestStime;
		}
		XmlStringWriter w = new XmlStringWriter();
		w.add("where", this.whereClause);
		w.add("action", "max");
		w.add("xpath", "stime");
		return session.execute("asset.query", w.getResult()).selectLongOr("value", latestStime);
	}





	@Override
	protected void doWork() throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid,
			RoutingTable.ExNoRoute,
			XmlDocMaker.ExNoRootNode,
			ExSyntaxError,
			XPath.ExInvalid,
			IOException{

		ServerConnection session = RoutingTable.sessionFor(getName());
		
		try{
			
			//update task status 
			super.setState(TaskState2.RUNNING);

			//update counts
			updateCounts(session);
			
			//open index for writing
			DownloadIndex index = null; 
			if(this.writeIndex){
				index = new DownloadIndex(this.destination);
				index.setCollisionPolicy(this.overwriteMode.getLabel());
				index.setDecompress(this.readOnly);
				index.setContentExport(this.transcode);
				index.setAssetsWithContentOnly(this.hasContentOnly);
				index.setMetadataProfile(this.profile);
				index.setLayoutPaths(this.pathElements);
				index.setWhereClause(this.whereClause);
				index.setContext(this.context);
				index.setAssetNaming(this.orderField);
				index.setSelectedCount(this.totalCount);
				index.setTotalSize(this.totalSize);
				index.setLicences(licences);
				// All settings are applied before writeSettings, which the call marks as opening
				// the index, and this happens before any asset is recorded.
				index.writeSettings(); //open for writing
			}
			List<Long> collectedIds = null;

			long latestStime = -1;
			//download and decompress assets
			if(this.whereClause!=null || this.namespaces!=null){
				String _where = this.whereClause;
				String nsWhere = namespacesWhere();
				if(nsWhere!=null){
					_where = (_where==null) ? "(" + nsWhere + ")" : "(" + nsWhere + ") and (" + _where + ")";
				}
				if(this.hasContentOnly){
					_where = (_where==null) ? "asset has content" : _where + " and asset has content";
				}
				latestStime = (this.whereClause!=null) ? queryLatestStime(session) : -1;
				// Pages through the query result. idx starts at 1 and each reply's cursor/next
				// gives the next start; a missing cursor yields Long.MAX_VALUE, which ends the
				// loop, as do an empty reply or a reply without asset elements.
				for(long idx = 1; idx<Long.MAX_VALUE; ){
					//get list of assets (fixed sized chunks)
					XmlStringWriter w = new XmlStringWriter();
					w.add("where", _where);
					w.add("idx", idx);
					w.add("action", "get-value");
					w.add("xpath", new String[] { "ename", "aname" }, "name");
					w.add("xpath", new String[] { "ename", "stime" }, "stime");
					w.add("xpath", new String[] { "ename", "ename" }, this.orderField);
					XmlElement replyElement = session.executeOnTarget(null, "asset.query", w.getResult());
					if(replyElement == null){
						break;
					}
					List assetElements = replyElement.selectList("asset");
					if(assetElements == null){
						break;
					}
					Iterator assetit = assetElements.iterator();
					while(assetit.hasNext()){
						XmlElement assetElement = (XmlElement) assetit.next();						
						File __destination;
						// When the destination is not an existing directory, every asset is
						// written to that same path.
						if(this.destination.exists() && this.destination.isDirectory()){
							__destination = new File(this.destination, assetFileName(assetElement.selectLong("@id"), assetElement.selectValue("aname"), assetElement.selectValue("ename")));
						}else{
							__destination = this.destination;
						}
						//download asset
						long assetId = assetElement.selectLong("@id");
						// Only assets that downloadAsset reports as written are collected, and
						// only their stime can raise latestStime.
						if(this.downloadAsset(session, assetId, assetElement.selectIntOr("@version", 0), __destination, this.lock, this.keepOriginal, this.targetType, this.readOnly, this.pathDepth, this.overwriteMode, this.profile, this.pathElements, index)){
							if(collectedIds==null){
								collectedIds = new ArrayList(1);
							}
							collectedIds.add(assetId);
							long stime = assetElement.selectLong("stime");
							if(stime>latestStime){
								latestStime = stime;
							}
						}
					}
					idx = replyElement.selectLongOr("cursor/next", Long.MAX_VALUE);
				}
			} else if(this.assets != null) {
				Iterator it = this.assets.iterator();
		  	  	while(it.hasNext()){
		  	  		AssetRef2 a = (AssetRef2) it.next();
					File __destination;
					if(this.destination.exists() && this.destination.isDirectory()){
						__destination = new File(this.destination, a.getFileName());
					}else{
						__destination = this.destination;
					}
		  	  		// Explicit refs supply their own file name. getWithContent() is passed where
		  	  		// the query path passes readOnly.
		  	  		if(this.downloadAsset(session, a.getAssetId(), a.getVersion(), __destination, this.lock, this.keepOriginal, this.targetType, a.getWithContent(), this.pathDepth, this.overwriteMode, this.profile, this.pathElements, index)){
		  	  			if(collectedIds==null){
		  	  				collectedIds = new ArrayList(1);
		  	  			}
		  	  			collectedIds.add(Long.valueOf(a.getAssetId()));
		  	  		}
		  	  	}
			}

			//export licences
			downloadLicences(session, this.destination, this.licences, index);

			//export collection/namespace record
			if(this.assetRecord != null){
				// collectedIds stays null when nothing was written. exportRecord then gets a null
				// filter and returns early, and no CSV is written.
				exportRecord(session, this.assetRecord, joinIdQuery(collectedIds), latestStime);
			}

			//close index
			if(index!=null){
				// Metrics are finished, then the manifest is written, then the index is closed;
				// the reference is cleared so it is not used after closing.
				index.finishMetrics();
				index.writeManifest();
				index.close();
				index = null;
            
			}

            //export csv metadata dump
            if(this.templateName != null && collectedIds != null){
            	writeMetadataCsv(session, this.destination, this.templateName, joinIdQuery(collectedIds));
            }

		}finally{

			session.close();

		}
	}





	/**
	 * Prefers the orderField value, then the name, then a generated name. Example: id 42 with both
	 * values null gives "__asset_id__42".
	 */
	private String assetFileName(long assetId, String name, String cid){
		if(cid != null){
			return cid;
		}else if(name != null){
			return name;
		}else{
			return "__asset_id__" + String.valueOf(assetId);
		}
	}





	/**
	 * Each template column becomes an xpath whose ename is the column's name. asset.query returns
	 * CSV as an attachment in the sink, and exportContent writes it to metadata.csv in the
	 * destination, renaming if that file exists. A null template name or a template that cannot be
	 * found writes nothing.
	 */
	public void writeMetadataCsv(ServerConnection session, File destination, String templateName, String whereClause) throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid,
			ExSyntaxError,
			XPath.ExInvalid,
			IOException{

		//get template
		if(templateName == null){
			return;
		}
		ColumnMap columns = getCsvTemplate(session, templateName);
		if(columns==null){
			return;
		}

		//query
		SingleStreamSink destinationObj = new SingleStreamSink();
		try{
			File csvPath = new File(destination, "metadata.csv");
			XmlStringWriter w = new XmlStringWriter();
			w.add("where", whereClause);
			w.add("output-format", "csv");
			w.add("action", "get-values");
			Iterator cit = columns.getColumns().iterator();
			while(cit.hasNext()){
				Column column = (Column) cit.next();
				w.add("xpath", new String[] { "ename", column.getName() }, column.getPath());
			}
			session.executeWithAttachment("asset.query", w.getResult(), (ContentItem) null, (TransferSink) destinationObj);
			// readOnly false means the CSV is copied, not unpacked. lock false with keepOriginal
			// true marks the file read-only. updateStats false keeps its bytes out of the progress
			// counters.
			exportContent("text/csv", csvPath, destinationObj, ExistingFileAction.RENAME, false, false, true, false);


               
		}catch (Throwable tt){

			// On any failure, the remaining attachment bytes are read into a discarding stream
			// before rethrowing, so no unread attachment is left behind.
			if(destinationObj.getStream() != null){
				StreamUtils.copy(destinationObj.getStream(), new CountingNullOutputStream());
			}
			throw tt;
            
		}
	}





	private ColumnMap getCsvTemplate(ServerConnection session, String templateName) throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid,
			ExSyntaxError,
			XPath.ExInvalid{

		if(templateName == null){
			return null;
		}
		XmlStringWriter w = new XmlStringWriter();
		// The template name is escaped before it is placed between single quotes in the filter.
		String where = "type='application/arc-csv-template' and name='" + TextUtils.escapeWith(templateName, "\\", '\'') + "'";
		w.add("where", where);
		w.add("action", "get-meta");
		// Size 1 limits the reply to the first matching template asset.
		w.add("size", "1");
		XmlElement replyElement = session.executeWithAttachment("asset.query", w.getResult(), (ContentItem) null, (TransferSink) null);
		if(replyElement != null){
			// Without an asset holding an mf-csv-template meta element, no template is returned.
			XmlElement templateAsset = replyElement.findNode("asset");
			XmlElement templateNode = (templateAsset == null) ? null : templateAsset.findNode("meta/mf-csv-template");
			if(templateNode != null){
				return ColumnMap.parse(templateNode);
			}
		}
		return null;
	}





	/**
	 * Static, so it uses only its arguments. It returns without a call when there is no record or
	 * no parent filter. Each optional field is sent only when non-null, and stime only when it is
	 * not -1.
	 */
	public static void exportRecord(ServerConnection session, AssetCollectionInfo recordInfo, String parentQueryWhere, long latestStime) throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid,
			XmlDocMaker.ExNoRootNode{

		if(recordInfo == null || parentQueryWhere == null){
			return;
		}
		XmlStringWriter w = new XmlStringWriter();
		w.add("where", parentQueryWhere);
		if(recordInfo.getParentId() != null){
			w.add("id", recordInfo.getParentId());
		}
		if(recordInfo.getParentCid() != null){
			w.add("cid", recordInfo.getParentCid());
		}
		if(recordInfo.getModel() != null){
			w.add("model", recordInfo.getModel());
		}
		if(latestStime!=-1){
			w.add("stime", latestStime);
		}
		if(recordInfo.getNamespace() != null){
			w.add("namespace", recordInfo.getNamespace());
		}
		if(recordInfo.getNote() != null){
			w.add("note", recordInfo.getNote());
		}
		if(recordInfo.getUsage() != null){
			w.add("usage", recordInfo.getUsage());
		}
		if(recordInfo.getCollectionType() != null){
			w.add("collection-type", recordInfo.getCollectionType().getLabel());
		}
		if(recordInfo.getMeta()!=null){
			// The record's meta element is added to the request as is.
			w.add(recordInfo.getMeta());
		}
		session.executeWithAttachment("asset.export.record", w.getResult(), (ContentItem) null, (TransferSink) null);
	}



	/**
	 * Example: [3, 7, 9] gives "id=3 or id=7 or id=9", and null gives null. doWork passes either
	 * null or a list holding at least one id, because the list is created on the first add.
	 */
	private String joinIdQuery(List<Long> ids){
		if(ids==null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<ids.size(); i++){
			long id = ids.get(i);
			sb.append("id=" + id);
			if(i<(ids.size()-1)){
				sb.append(" or ");
			}
		}
		return sb.toString();
	}



	/**
	 * Writes each licence asset into a "__licences" folder under the destination. It does nothing
	 * unless licences exist, export is enabled and at least one licence is listed. On failure the
	 * attachment is drained before rethrowing, as in writeMetadataCsv.
	 */
	private void downloadLicences(ServerConnection session, File destination, ExportFilesSpec licences, DownloadIndex index) throws ServerClient.ExAuthenticationFailure,
			ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected,
			ServerClient.ExServer,
			ServerClient.ExSessionInvalid,
			ExSyntaxError,
			XPath.ExInvalid,
			IOException{

		if(licences==null || !licences.getExportFiles() || !licences.hasLicences()){
			return;
		}
		File licenceRoot = new File(destination, "__licences");
		licenceRoot.mkdirs();
		List<Licence> licenceList = licences.getLicences();
		Iterator<Licence> it = licenceList.iterator();
		while(it.hasNext()){
			Licence licence = it.next();
			SingleStreamSink destinationObj = new SingleStreamSink();
			try{
				XmlStringWriter w = new XmlStringWriter();
				w.add("id", licence.getLicenceId());
				XmlElement assetElement = session.executeWithAttachment("asset.get", w.getResult(), (ContentItem) null, (TransferSink) null);
				String licenceName = assetElement.selectValue("asset/name");
				boolean hasContent = assetElement.hasNode("asset/content");
				String contentType = assetElement.selectValue("asset/content/type");
				File current = new File(licenceRoot, licenceName);
				// The licence name comes from the server, so the resolved file must stay inside
				// licenceRoot; a name such as "../x" makes this throw.
				requireWithin(licenceRoot, current);
				// Licences with content are copied without extraction and marked read-only.
				// Licences without content are saved as the asset's XML description instead.
				if(hasContent){
					session.executeWithAttachment("asset.content.get", w.getResult(), (ContentItem) null, (TransferSink) destinationObj);
					exportContent(contentType, current, destinationObj, this.overwriteMode, false, false, true, false);
				}else{
					writeXml(current, assetElement.findNode("asset"));
				}
				if(index != null){
					index.recordLicence(Long.valueOf(licence.getLicenceId()).longValue(), hasContent, current);
				}
			}catch (Throwable tt){
				if(destinationObj.getStream() != null){
					StreamUtils.copy(destinationObj.getStream(), new CountingNullOutputStream());
				}
				throw tt;
			}
		}
	}





	/**
	 * Picks the next free name if the file exists, appends ".xml" when missing, and writes the
	 * element text as UTF-8. The stream is closed in the finally block.
	 */
	private void writeXml(File destination, XmlElement asset) throws IOException{
		if(destination.exists()){
			destination = FileNamer.nextAvailable(destination);
		}
		String eventString = asset.toString();
		FileOutputStream out = null;
		try{
			String path = destination.getAbsolutePath();
			if(!path.endsWith(".xml")){
				path += ".xml";
			}
			out = new FileOutputStream(path);
			out.write(eventString.getBytes(Charset.forName("utf8")));
		}finally{
			if(out!=null){
				out.close();
			}
		}
	}





	@Override
	protected void onCompleted() throws ApplicationManager.ExNoDesktop, IOException{

		if(this.cleanupTasks == null){
			return;
		}
		try{
			Iterator it = this.cleanupTasks.iterator();
			while(it.hasNext()){
				FallibleTask t = (FallibleTask) it.next();
				t.executeChecked();
			}
		}finally{
			this.cleanupTasks.clear();
		}
	}





	@Override
	protected void onFailed(){

		if(this.finishTasks == null){
			return;
		}
		try{
			Iterator it = this.finishTasks.iterator();
			while(it.hasNext()){
				Task2 t = (Task2) it.next();
				t.execute();
			}
		}finally{
			this.finishTasks.clear();
		}
	}





	@Override
	protected void onAborted() {
		// Delegates so that abort and failure run the same finish tasks.
		onFailed();
	}





	/**
	 * Bytes read through the returned stream are reported to a ProgressListener2 bound to this
	 * task.
	 */
	private ProgressInputStream wrapStream(DescribedInputStream sourceStream){
		return new ProgressInputStream(new ProgressListener2(this), sourceStream, true);
	}





	/**
	 * Returns true only when a file was written. It returns false when no profile is given, when
	 * there is no meta element, or when the file exists and the mode is neither OVERWRITE nor
	 * RENAME. Example: /out/a.jpg gives /out/a.jpg.meta.xml.
	 */
	private boolean writeMetaFile(File assetPath, String targetType, XmlElement metaObject) throws IOException{
		if(targetType == null){
			//no transform requested
			return false;
		}
		if(metaObject==null){
			//transform was requested but no meta document found
			return false;
		}
		File metaFile = new File(assetPath.getAbsolutePath() + ".meta.xml");
		if(metaFile.exists()){
			if(this.overwriteMode.equals(ExistingFileAction.OVERWRITE)){
				FileDeleter.deleteFile(metaFile);
			}else if(this.overwriteMode.equals(ExistingFileAction.RENAME)){
				metaFile = FileNamer.nextAvailableWithSuffix(metaFile, ".meta.xml");
			}else{
				return false;
			}
		}
		// Parent folders are created here because, when no content was written, the asset's
		// subdirectory may not exist yet.
		metaFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(metaFile);
		try{
			out.write(metaObject.toString().getBytes("UTF-8"));
		}finally{
			out.close();
		}
		return true;
	}






	/**
	 * Returns true when the asset counts as written, meaning a meta file or any content file was
	 * produced. Only then is it recorded in the index and counted.
	 */
	private boolean downloadAsset(ServerConnection session, long assetId, int assetVersion, File outFile, boolean lock,
			boolean keepOriginal, String targetType, boolean readOnly, int pathDepth, ExistingFileAction overwriteMode,
			String transcodeName, List pathElements, DownloadIndex index)
				throws ServerClient.ExAuthenticationFailure,
						ServerClient.ExNoLicence,
						ServerClient.ExNotAuthorized,
						ServerClient.ExNotConnected,
						ServerClient.ExServer,
						ServerClient.ExSessionInvalid,
						ExSyntaxError,
						XPath.ExInvalid,
						IOException {

		// Checked before each asset, so an abort takes effect between assets.
		checkAborted();

		//get asset metadata
		XmlStringWriter w = new XmlStringWriter();

		//lock asset
		if(lock){
			// The lock and the values request are sent in one service.execute batch, with the lock
			// placed first. Version 0 leaves the version attribute's value null.
			w.pushWithAttributes("service", new String[] { "name", "asset.lock" });
			w.add("id", new String[] { "version", (assetVersion==0 ? null : String.valueOf(assetVersion)) }, assetId);
			w.pop();
		}

		w.pushWithAttributes("service", new String[] { "name", "asset.values.get" });
		w.add("id", new String[] { "version", (assetVersion==0 ? null : String.valueOf(assetVersion)) }, assetId);
		w.add("xpath", new String[] { "ename", "version" }, "version");
		w.add("xpath", new String[] { "ename", "type" }, "type");
		w.add("xpath", new String[] { "ename", "csize" }, "content/size");
		w.add("xpath", new String[] { "ename", "ctype" }, "content/type");
		w.add("xpath", new String[] { "ename", "namespace" }, "namespace");
		w.add("xpath", new String[] { "ename", "licence" }, "licence");
		// Each path xpath uses ename "path", so the reply holds the path values in request order,
		// which selectNodes("path") reads back.
		if(pathElements != null){
			for(Iterator it = pathElements.iterator(); it.hasNext();){
				String xp = (String) it.next();
				w.add("xpath", new String[] { "ename", "path" }, xp);
			}
		}
		w.addBoolean("all", true);
		w.pop();

		//update index
		if(index!=null){
			// Counted as processed before the request, so assets that are later skipped are still
			// counted.
			index.incrementProcessed();
		}

		XmlElement replyElement = session.execute("service.execute", w.getResult());
		XmlElement assetElement = replyElement.findNode("reply[@service='asset.values.get']/response").findNode("asset");

		this.currentId = assetId;
		this.currentVersion = assetElement.selectIntOr("version", 0);
		// A csize of -1 means the asset has no content size, and the content step below is then
		// skipped.
		this.currentSize = assetElement .selectLongOr("csize", -1);
		final String namespace = assetElement.selectValue("namespace");
		String archiveType = assetElement.selectValue("ctype");
		String collectionType = assetElement.selectValue("type");
		Collection rawLicences = assetElement.selectNodes("licence");
		List<Long> licenceIds = null;
		if(rawLicences != null){
			licenceIds = CollectionUtils.map(rawLicences, new LongConverter(this));
		}
		final String prefix = namespace;

		//create full path (for hierarchical exports)
		File exportFile = outFile;
		// pathElements take precedence; pathDepth is used only without them.
		if(pathElements != null){
			List assetPathComponents = (List) assetElement.selectNodes("path");
			String apath = buildPath(assetPathComponents);
			if(apath != null){
				exportFile = appendDirectory(exportFile, apath);
			}
		}else if(pathDepth > 0){
			exportFile = trimPath(exportFile, prefix, pathDepth);
		}
		// Whatever path elements or namespace segments produced, the final file must resolve under
		// the destination folder, or under the destination file's parent.
		File exportBase = this.destination.isDirectory() ? this.destination : this.destination.getAbsoluteFile().getParentFile();
		if(exportBase != null){
			requireWithin(exportBase, exportFile);
		}

		//write meta or decompress contents
		boolean enabled = true;
		boolean strict = false;
		boolean written = false;
		boolean transcoded = false;
		if(this.transcode && this.currentSize>=0){
			Object hasTranscode = null;
			boolean extracted = true;
			// Rules are looked up by asset type. Once any rule applies, the original content is
			// also fetched only if at least one of the matching rules keeps it.
			if(this.transcodeRules != null && this.transcodeRules.containsSource(collectionType)){
				extracted = false;
				List<TranscodeSpec> rules = this.transcodeRules.findBySource(collectionType);
				Iterator<TranscodeSpec> it = rules.iterator();
				while(it.hasNext()){
					TranscodeSpec spec = it.next();
					if(spec.isKeepOriginal()){
						extracted = true;
					}
					//apply transcode
					SingleStreamSink d = new SingleStreamSink();
					try{
						XmlStringWriter w2 = new XmlStringWriter();
						w2.add("id", new String[] { "version", String.valueOf(assetVersion) }, assetId);
						w2.addBoolean("allow-same-mime", true);
						w2.add("atype", spec.getArchive());
						w2.push("transcode");
						w2.add("from", spec.getSource()); 
						w2.add("to", spec.getTarget());
						if(spec.getParams() != null){
							Iterator<NameValuePair2> pit = spec.getParams().iterator();
							while(pit.hasNext()){
								NameValuePair2 p = pit.next();
								w2.add("param", new String[] { "name", p.getName() }, p.getValue());
							}
						}
						w2.pop();
						session.executeWithAttachment("asset.transcode", w2.getResult(), (ContentItem) null, (TransferSink) d);
						File transcodedOut = new File(exportFile.getAbsolutePath());
						// The rule's extension is added unless the path already ends with it.
						// Example: "photo" with "png" gives "photo.png", and ".png" is used as
						// given.
						if(!exportFile.getAbsolutePath().endsWith(spec.getExtension())){
							transcodedOut = new File(exportFile.getAbsolutePath() + (spec.getExtension().startsWith(".") ? spec.getExtension() : ("." + spec.getExtension())));
						}
						// updateStats is false, so transcoded bytes are not counted as they
						// stream. When only transcoded output is written, currentSize is added to
						// downloadedSize below instead.
						ToggleFlags ret = exportContent(archiveType, transcodedOut, d, overwriteMode, readOnly, lock, keepOriginal, false);
						if(!enabled){
							enabled = ret.getEnabled();
						}
						// Once any export reports a written file, strict becomes true and stays
						// true for this asset.
						if(!strict){
							strict = ret.getStrict();
						}
					}catch (Throwable tt){
						// The transcode attachment is drained before rethrowing so the stream is
						// not left half read.
						if(d.getStream() != null){
							StreamUtils.copy(d.getStream(), new CountingNullOutputStream());
						}
						throw tt;
					}
				}
				if(!extracted){
					transcoded = true;
				}
			}
			if(extracted){
				SingleStreamSink d = new SingleStreamSink();
				try{
					XmlStringWriter w2 = new XmlStringWriter();
					w2.add("id", new String[] { "version", String.valueOf(assetVersion) }, assetId);
					session.executeWithAttachment("asset.content.get", w2.getResult(), (ContentItem) null, (TransferSink) d);
					// Original content goes through the progress-wrapped stream (updateStats
					// true), and it is the only path that may unpack archives.
					ToggleFlags ret = exportContent(archiveType, exportFile, d, overwriteMode, readOnly, lock, keepOriginal, true);
					if(!enabled){
						enabled = ret.getEnabled();
					}
					if(!strict){
						strict = ret.getStrict();
					}
				}catch (Throwable tt){
					if(d.getStream() != null){
						StreamUtils.copy(d.getStream(), new CountingNullOutputStream());
					}
					throw tt;
				}
			}else if(transcoded){
				//update statistics
				this.addDownloadedSize(this.currentSize);
			}
		}
		if(enabled){
			//write meta file
			if(transcodeName != null){
				XmlStringWriter w2 = new XmlStringWriter();
				w2.add("id", new String[] { "version", String.valueOf(assetVersion) }, assetId);
				// For any profile other than this literal name, the request asks for the metadata
				// transformed by that profile. The first child of the reply is what gets written.
				if(!transcodeName.equals("Arcitecta Asset")){
					w2.push("transform");
					w2.add("profile", transcodeName);
					w2.pop();
				}
				XmlElement rawAssetElement = session.execute("asset.get", w2.getResult());
				written = writeMetaFile(exportFile, transcodeName, rawAssetElement.getChild(0));
			}
			//condition to proceed
			if(written|| strict){
				//update index
				if(index!=null){
					index.recordAsset(this.currentId, this.currentVersion, namespace, this.currentSize, licenceIds, exportFile);
				}
				this.incrementDownloadedCount();
				return true;
			}
		}
		return false;
	}







	/**
	 * SneakyThrows lets checked exceptions, such as the one for a failed mkdirs, escape without
	 * being declared. An archive with a MIME type that ArchiveRegistry supports is unpacked under
	 * targetPath when readOnly is set; anything else is copied to a single file. The returned
	 * flags report whether writing was allowed and whether something was written.
	 */
	@SneakyThrows
	private ToggleFlags exportContent(String cType, File targetPath, SingleStreamSink d, ExistingFileAction overwriteMode, 
			boolean readOnly, boolean lock, boolean keepOriginal, boolean updateStats){
		ToggleFlags ret = new ToggleFlags();
		ret.setEnabled(true);
		ret.setStrict(false);
		SimpleMimeType cTypeObj = cType==null ? null : new SimpleMimeType(cType);
		if(readOnly && cTypeObj!=null && ArchiveRegistry.isSupported(cTypeObj)){
			DescribedInputStream in = d.getStream();
			if(in!=null){
				ProgressInputStream _in = wrapStream(in);
				EntryReader r = ArchiveRegistry.openArchive(_in, cTypeObj);
				// Locking turns keepOriginal off for the extracted entries.
				boolean __keepOriginal = (lock ? false : keepOriginal);
				// Only a count above zero from the extractor counts as written.
				if(ArchiveExtractor.extract(r, targetPath, false, overwriteMode.equals(ExistingFileAction.OVERWRITE), __keepOriginal, this)>0){
					ret.setStrict(true);
				}
				// Consumes whatever the extractor left unread in the stream.
				EntryReader.skipRemaining(_in);
			}
		}else{
			DescribedInputStream in = d.getStream();
			if(in!=null){
				//check export folder
				File matchDir = targetPath.getParentFile();
				if(matchDir!=null && !matchDir.exists()){
					if(!matchDir.mkdirs()){
						throw new Exception("Failed to make directory for export: " + matchDir);
					}
				}
				//check target file
				if(targetPath.exists()){
					if(overwriteMode.equals(ExistingFileAction.OVERWRITE)){
						FileDeleter.deleteFile(targetPath);
					}else if(overwriteMode.equals(ExistingFileAction.RENAME)){
						targetPath = FileNamer.nextAvailable(targetPath);
					}else{
						ret.setEnabled(false);
					}
				}
				if(ret.getEnabled()){
					if(updateStats){
						StreamUtils.copyToFile(wrapStream(in), targetPath);
					}else{
						StreamUtils.copyToFile(in, targetPath);
					}
					ret.setStrict(true);
				}else{
					//ignore input stream
					StreamUtils.copy(in, new CountingNullOutputStream());
				}
				// Read-only is applied only when the asset is not locked and keepOriginal is set.
				if(!lock && keepOriginal){
					targetPath.setReadOnly();
				}
			}
		}
		return ret;
	}





	/**
	 * Keeps the last depth namespace segments as folders under the file's parent. Example: prefix
	 * "a/b/c/d", depth 2 and /out/x give /out/c/d/x; a depth larger than the segment count keeps
	 * all of them.
	 */
	private File trimPath(File currentPath, String prefix, int depth){

		StringTokenizer prefixTokenizer = new StringTokenizer(prefix, "/");
		int ignoreCount = prefixTokenizer.countTokens() - depth;
		while(ignoreCount > 0){
			prefixTokenizer.nextToken();
			ignoreCount--;
		}
		File outDir = currentPath.getParentFile();
		for(int i = 0; i < depth && prefixTokenizer.hasMoreTokens(); i++){
			String s = prefixTokenizer.nextToken();
			outDir = new File(outDir, s);
		}
		return new File(outDir, currentPath.getName());
	}





	/**
	 * Canonical paths resolve ".." and links before the comparison. A separator is appended so
	 * that a base of /out does not accept /out2. Example: /out/../etc/x resolves to /etc/x and
	 * throws.
	 */
	private static void requireWithin(File base, File file) throws IOException{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!filePath.startsWith(prefix)){
			throw new IOException("Path is outside of the export folder: " + file);
		}
	}





	/**
	 * java.io.File resolves an absolute child against the parent, so buildPath's leading slash
	 * still nests the path. Example: /out/x with "/2020/jan" gives /out/2020/jan/x.
	 */
	private File appendDirectory(File currentPath, String dName){

		File outDir = currentPath.getParentFile();
		outDir = new File(outDir, dName);
		return new File(outDir, currentPath.getName());
	}





	@Override
	public void onFinish() {

		//increment statistics
		this.decompressedCount++;
	}





	@Override
	public void onProgress(long size) {

		//increment statistics
		this.decompressedSize += size;
	}





	/**
	 * If the task has already completed, the task runs now and any exception reaches the caller.
	 * Otherwise it is queued for onCompleted.
	 */
	public synchronized void addCleanupTask(FallibleTask task) throws ApplicationManager.ExNoDesktop, IOException{

		if(super.isCompleted()){
			task.executeChecked();
		}else{
			if(cleanupTasks == null){
				cleanupTasks = new Vector();
			}
			cleanupTasks.add(task);
		}
	}





	/**
	 * Failed or aborted: the states that run the finish tasks.
	 */
	private boolean isTerminated(){
		TaskState2 state = super.getState();
		return state == TaskState2.FAILED || state == TaskState2.ABORTED;
	}





	/**
	 * Once terminated, the task runs immediately; otherwise it waits for onFailed, which
	 * cancellation also triggers.
	 */
	public synchronized void addFinishTask(Task2 task){

		// Synchronized with registration, so a task is either run now or queued, not both.
		if(isTerminated()){
			task.execute();
		}else{
			if(finishTasks == null){
				finishTasks = new Vector();
			}
			finishTasks.add(task);
		}
	}








	/**
	 * Example: ["2020", "a/b", null, "x"] keeps ["2020", "a/b"] and gives "/2020/a_b". Parts that
	 * sanitize to an empty string are skipped. A list that is empty or starts with null gives
	 * null, and then no directory is added.
	 */
	public static String buildPath( List pathElements){

        //drop everything from the first null segment on
		List actualPathElements = nonNullPrefix(pathElements);

		if(actualPathElements != null){
			StringBuilder sb = new StringBuilder();
			Iterator i = actualPathElements.iterator();
			while(i.hasNext()){
				String v = (String)i.next();
				v = sanitizePathPart(v);
				if(v != null && v.length() > 0){
					sb.append(String.format("/%s", v));
				}
			}
			return sb.toString();
		}
		return null;
	}


	


	/**
	 * Returns null, not an empty list, when the list is empty or its first element is null.
	 */
	public static List nonNullPrefix(List path)
	{
		List nonNull = null;
		Iterator i = path.iterator();
		while (i.hasNext())
		{
			String v = (String)i.next();
			if (v == null) {
				break;
			}
			else
			{
				if (nonNull == null) {
					nonNull = new ArrayList();
				}
				nonNull.add(v);
			}
		}
		return nonNull;
	}





	/**
	 * Strips one leading slash, then replaces the remaining slashes and "!" with "_", so one value
	 * cannot become several folders. Example: "/a/b!" gives "a_b_". ".." passes unchanged, and
	 * requireWithin in downloadAsset keeps the final path under the export base.
	 */
	private static String sanitizePathPart(String v)
	{
		String vp = v;
		if (vp.startsWith("/")) {
			vp = vp.substring(1);
		}
		vp = vp.replace("/", "_");

		vp = vp.replace("!", "_");
		return vp;
	}

}
