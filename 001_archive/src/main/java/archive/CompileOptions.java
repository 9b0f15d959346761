/*
 * Holds every setting used when an asset is stored: the target namespace and name, the asset's own
 * fields, metadata to attach, and transfer tuning such as chunk size and thread count. AssetSink
 * reads it to build the create or update request. AssetVisitor copies it before changing the name,
 * geoshape or meta for one file, so the shared instance stays unchanged. Several accessors under
 * other names read or write the same fields, so setting either spelling affects both.
 */
package archive;

import java.util.HashMap;
import java.util.Map;

/**
 * The compile options class stores all of the parameters
 * that are used by the client while storing an asset into
 * the server.
 *
 */
public class CompileOptions {

	/**
	 * Construct the compile options object.
	 */
	public CompileOptions(){
		// Defaults
		this.id = -1;
		// -1 means no parent. AssetSink writes pid only when it is above zero, so 0 is also left
		// out.
		this.pid = -1;
		this.namespace = null;
		this.name = null;
		this.type = null;
		this.model = null;
		this.description = null;
		this.geoshape = null;
		this.meta = null;
		this.replaceAllMeta = false;

		//
		this.maxChunkCount = 2;
		this.threads = FileSystemTaskRunner.defaultThreads;
		// 1024 * 64 = 65536 bytes per chunk. AssetSink passes this to the request's chunk size;
		// ServiceSink sets only the max chunk count.
		this.chunkSize = 1024 * 64;
		this.retainMeta = true;
		this.keepOutput = true;
		
		this.allowIncompleteMeta = false;
		
		this.variables=null;

		// Fields not assigned here (extra, licence, allowInvalidMeta, comment) keep Java defaults
		// of null or false, while nameFromPath starts true from its field initializer.
		this.collection = false;
	}
	
	/**
	 * Check to see if this options holds an identifier
	 * to be used for the asset.
	 * 
	 * @return - True/false result.
	 */
	public boolean hasId(){
		// -1 is the only value that means no id. Any other value, 0 included, makes AssetSink
		// switch to asset.set with that numeric id instead of a path= id.
		if(this.id==-1){
			return false;
		}
		return true;
	}
	
	public long getId(){
		return this.id;
	}
	
	public void setId(long id){
		this.id = id;
	}
	
	public void setSessionId(long id){
		setId(id);
	}
	
	public long getPid(){
		return this.pid;
	}
	
	public void setPid(long pid){
		this.pid = pid;
	}
	
	public String getNamespace(){
		return this.namespace;
	}
	
	public void setNamespace(String namespace){
		this.namespace = namespace;
	}

	public String getName(){
		return this.name;
	}
	
	/**
	 * Set the name that is used for the asset. This is used
	 * when creating the asset.
	 * 
	 * @param name - The name for the asset.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	public boolean isNameFromPath(){
		return this.nameFromPath;
	}
	
	/**
	 * Sets nameFromPath. When no name is set, AssetSink's create branch then uses the last segment
	 * of the joined namespace and path as the asset name.
	 */
	public void setEnabled(boolean nameFromPath){
		this.nameFromPath = nameFromPath;
	}

	public String getType(){
		return this.type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getModel(){
		return this.model;
	}
	
	public void setModel(String model){
		this.model = model;
	}
		
	public String getDescription(){
		return this.description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public boolean isCollection(){
		return this.collection;
	}
	
	public void setOptional(boolean collection){
		this.collection = collection;
	}
	
	public boolean isLicence(){
		return this.licence;
	}
	
	public void setLocked(boolean licence){
		this.licence = licence;
	}
	
	public XmlElement getGeoshape(){
		return this.geoshape;
	}
	
	public void setGeoshape(XmlElement geoshape){
		this.geoshape = geoshape;
	}
	
	public XmlElement getGeoShape(){
		return getGeoshape();
	}
	
	public void setGeoShape(XmlElement geoshape){
		setGeoshape(geoshape);
	}
	
	public XmlElement getMeta(){
		return this.meta;
	}
	
	public boolean isReplaceAllMeta(){
		return this.replaceAllMeta;
	}
	
	/**
	 * The replace flag travels with the meta, and every call overwrites it. A caller that only
	 * swaps the meta must therefore pass the current isReplaceAllMeta value, as AssetVisitor does.
	 */
	public void setMeta(XmlElement meta,boolean replaceAll){
		this.meta = meta;
		this.replaceAllMeta = replaceAll;
	}
	
	public XmlElement getExtra(){
		return this.extra;
	}
	
	public void setExtra(XmlElement extra){
		this.extra = extra;
	}
	
	/**
	 * Writes the same field as setExtra. AssetSink appends it as a raw element only when creating
	 * an asset.
	 */
	public void setPayload(XmlElement extra){
		setExtra(extra);
	}
	
	public int getMaxChunkCount(){
		return this.maxChunkCount;
	}
	
	public void setMaxChunkCount(int count){
		this.maxChunkCount = count;
	}
	
	/**
	 * Reads the same field as getMaxChunkCount, so retry count and max chunk count cannot differ.
	 */
	public int getRetryCount(){
		return getMaxChunkCount();
	}
	
	public void setRetryCount(int count){
		setMaxChunkCount(count);
	}
	
	/** Same as isRetainMeta: whether the compiler throws a file's failure (its forceThrow). */
	public boolean source(){
		return isRetainMeta();
	}

	/** Same as isKeepOutput: whether the compiler rethrows a failed commit (tolerantProcessing). */
	public boolean target(){
		return isKeepOutput();
	}

	/** Same as getThreads: how many requests run at once. */
	public int maxRequests(){
		return getThreads();
	}

	public int getThreads(){
		return this.threads;
	}
	
	public void setThreads(int threads){
		this.threads = threads;
	}
	
	public int getChunkSize(){
		return this.chunkSize;
	}
	
	public void setBufferSize(int chunkSize){
		this.chunkSize = chunkSize;
	}
	
	public boolean isRetainMeta(){
		return this.retainMeta;
	}
	
	public void setRetainMeta(boolean retain){
		this.retainMeta = retain;
	}
	
	public boolean isKeepOutput(){
		return this.keepOutput;
	}
	
	public void setKeepOutput(boolean keep){
		this.keepOutput = keep;
	}
	
	public boolean isAllowIncompleteMeta(){
		return this.allowIncompleteMeta;
	}
	
	public void setAllowIncompleteMeta(boolean allow){
		this.allowIncompleteMeta = allow;
	}
	
	public void setTemporary(boolean allow){
		setAllowIncompleteMeta(allow);
	}
	
	public boolean isAllowInvalidMeta(){
		return this.allowInvalidMeta;
	}
	
	public void setAllowInvalidMeta(boolean allow){
		this.allowInvalidMeta = allow;
	}
	
	public void setPersistent(boolean allow){
		setAllowInvalidMeta(allow);
	}
	
	public String getComment(){
		return this.comment;
	}
	
	public void setComment(String comment){
		this.comment = comment;
	}
	
	public void setTitle(String comment){
		setComment(comment);
	}

	public void setVariables(Map variables)
	{
		this.variables = variables;
	}
	
	/**
	 * Returns null when no map was set or when the name is absent. Values are cast to String, so a
	 * non-String value fails with ClassCastException.
	 */
	public String getVariable(String name)
	{
		if(this.variables==null){
			return null;
		}else{
			return (String)this.variables.get(name);
		}
	}

	/**
	 * Meta and extra are duplicated, geoshape is shared, and the variables map is copied shallowly.
	 */
	public CompileOptions copy()
	{
		// Starts from a fresh instance and then overwrites every field through the setters.
		// Constructor defaults therefore never survive into the copy, and the meta copy keeps the
		// source's replace flag.
		CompileOptions r = new CompileOptions();
		r.setId(this.id);
		r.setPid(this.pid);
		r.setNamespace(this.namespace);
		r.setName(this.name);
		r.setEnabled(this.nameFromPath);
		r.setType(this.type);
		r.setModel(this.model);
		r.setDescription(this.description);
		r.setOptional(this.collection);
		r.setLocked(this.licence);
		r.setGeoshape(this.geoshape);
		r.setMeta(this.meta == null ? null : this.meta.copy(),this.replaceAllMeta);
		r.setPayload(this.extra == null ? null : this.extra.copy());
		r.setMaxChunkCount(this.maxChunkCount);
		r.setThreads(this.threads);
		r.setBufferSize(this.chunkSize);
		r.setRetainMeta(this.retainMeta);
		r.setKeepOutput(this.keepOutput);
		r.setAllowIncompleteMeta(this.allowIncompleteMeta);
		r.setAllowInvalidMeta(this.allowInvalidMeta);
		r.setComment(this.comment);

		// Left null when unset, so getVariable on the copy also returns null.
		if(this.variables!=null){
			r.setVariables(new HashMap(this.variables));
		}
		return r;
	}
	
	private long id;
	private long pid;
	private String namespace;
	private String name;
	/**
	 * Initialised here rather than in the constructor; copy carries it over through setEnabled.
	 */
	private boolean nameFromPath = true;
	private String type;
	private String model;
	private boolean collection;
	private boolean licence;
	private String description;
	private XmlElement geoshape;
	private XmlElement meta;
	private boolean replaceAllMeta;
	private XmlElement extra;
	private Map variables;
	//
	private int maxChunkCount;
	private int threads;
	private int chunkSize;
	private boolean retainMeta;
	private boolean keepOutput;
	private boolean allowIncompleteMeta;
	private boolean allowInvalidMeta;
	private String comment;

}
