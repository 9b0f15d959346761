/*
 * Describes a DTI task that counts files and directories and sums their sizes below one directory.
 * create passes the directory to DTITask.create, and createServiceArgs sends only its path to the
 * "file.statistics" service. Tasks reported back are rebuilt from XML with their directory element
 * and five counters, and progressSummary reports the directory and file counts.
 */
package arc.mf.client.dti.file;

import arc.mf.client.dti.task.DTITask;
import arc.mf.client.dti.task.DTITaskCreateHandler;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlWriter;

import java.util.List;

public class FileStatisticsTask extends DTITask {
	
	
	public static final String TYPE = "file.statistics";
	public static final String USER_TYPE = "File Statistics";
	
	private DTIDirectory _root;

	private long _nbDirectories;
	private long _nbFiles;
	private long _nbCanRead;
	private long _total;
	private long _totalSize;
	private List<LocalFile> _files;

	private FileStatisticsTask(DTIDirectory dir) {
		super();
		_root = dir;
	}
	
	
	/**
	 * Each counter is required: the XML accessors are called without fallbacks, so any failure
	 * they raise ends construction.
	 */
	protected FileStatisticsTask(long id, State state, XmlElement te) throws Throwable {
		super(id, state, te);
		
		_root = new DTIDirectory(te.element("directory"));
		_nbDirectories = te.longValue("nb-directories");
		_nbFiles = te.longValue("nb-files");
		_nbCanRead = te.longValue("nb-can-read");
		_total = te.longValue("total");
		_totalSize = te.longValue("total-size");

	}

	
	public String type() {
		return TYPE;
	}

	
	public String userFriendlyTypeName() {
		return USER_TYPE;
	}
	
	
	public String description() {
		return "Count files and determine file sizes";
	}
	
	
	public String progressSummary() {
		return "Scanned " + _nbDirectories + " directories and " + _nbFiles + " file(s)";
	}
	
	public DTIDirectory root() {
		return _root;
	}
	
	
	public long nbDirectories() {
		return _nbDirectories;
	}
	
	public long nbFiles() {
		return _nbFiles;
	}
	
	/**
	 * Reported separately from nbFiles; it holds the value read from the "nb-can-read" element.
	 */
	public long nbFilesCanRead() {
		return _nbCanRead;
	}
	
	public long total() {
		return _total;
	}
	
	public long totalSize() {
		return _totalSize;
	}
	
	public List<LocalFile> files() {
		return _files;
	}

	
	/**
	 * Builds the task, starts its creation through DTITask with the given handler, and returns the
	 * same instance.
	 */
	public static FileStatisticsTask create(DTIDirectory dir, DTITaskCreateHandler<FileStatisticsTask> ch) {
		FileStatisticsTask task =  new FileStatisticsTask(dir);
		task.create(ch);
		return task;
	}


	@Override
	protected void createServiceArgs(XmlWriter w) {
		// The path is the only argument, so no filter, range or pattern applies to statistics.
		w.add("path",  _root.path());

	}


	@Override
	protected String createServiceName() {
		return "file.statistics";
	}

}
