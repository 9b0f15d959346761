/*
 * Describes a DTI task that searches the local file system below a directory. A new task is made
 * through create, which passes the directory, the FileQuery and the get-files flag to
 * DTITask.create. createServiceArgs then turns these into arguments for the "file.search" service.
 * Tasks reported back are rebuilt by the XML constructor, reached through FileSearchTaskFactory,
 * from a directory element, counters and an optional file list.
 */
package arc.mf.client.dti.file;

import arc.mf.client.dti.task.DTITask;
import arc.mf.client.dti.task.DTITaskCreateHandler;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class FileSearchTask extends DTITask {
	
	
	public static final String TYPE = "file.search";
	public static final String USER_TYPE = "File Search";
	
	private DTIDirectory _root;
	private FileQuery _query;
	private boolean _getFiles;
	
	private boolean _deep;
	private String _pattern;
	private long _nbDirectories;
	private long _nbFiles;
	private long _nbCanRead;
	private long _total;
	private long _totalSize;
	private List<LocalFile> _files;

	private FileSearchTask(DTIDirectory dir, FileQuery query, boolean getFiles) {
		super();
		_root = dir;
		_query = query;
		_getFiles = getFiles;
	}
	
	
	/**
	 * Counters are read without any fallback, so any exception from the XML accessors reaches the
	 * caller.
	 */
	protected FileSearchTask(long id, State state, XmlElement te) throws Throwable {
		super(id, state, te);
		
		_root = new DTIDirectory(te.element("directory"));

		_deep = te.booleanValue("deep");
		_pattern = te.value("pattern");
		_nbFiles = te.longValue("nb-files");
		_nbDirectories = te.longValue("nb-directories");
		_nbCanRead = te.longValue("nb-can-read");
		_total = te.longValue("total");
		_totalSize = te.longValue("total-size");
		
		// When no file elements come back, files() returns null; an empty match instead gives an
		// empty list of DTIFile entries.
		List<XmlElement> fes = te.elements("files/file");
		if (fes == null) {
			_files = null;
		} else {
			_files = new ArrayList<LocalFile>(fes.size());
			for (XmlElement fe : fes) {
				_files.add(new DTIFile(fe));
			}
		}
	}

	
	public String type() {
		return TYPE;
	}

	
	public String userFriendlyTypeName() {
		return USER_TYPE;
	}
	
	
	public String description() {
		return "Search local file system";
	}
	
	
	public String progressSummary() {
		return "Scanned " + _nbDirectories + " directories and " + _nbFiles + " file(s)";
	}
	
	public DTIDirectory root() {
		return _root;
	}
	
	public boolean deep() {
		return _deep;
	}
	
	public String pattern() {
		return _pattern;
	}
	
	public long nbDirectories() {
		return _nbDirectories;
	}
	
	public long nbFiles() {
		return _nbFiles;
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

	
	public static FileSearchTask create(DTIDirectory dir, FileQuery query, boolean getFiles, DTITaskCreateHandler<FileSearchTask> ch) throws Throwable {
		FileSearchTask task =  new FileSearchTask(dir, query, getFiles);
		task.create(ch);
		return task;
	}


	@Override
	protected void createServiceArgs(XmlWriter w) {
		// ANY sends no type argument, DIRECTORIES sends "directory", and every other filter sends
		// "file".
		if (_query.filter() != LocalFile.Filter.ANY) {
			if (_query.filter() == LocalFile.Filter.DIRECTORIES) {
				w.add("type", "directory");
			} else {
				w.add("type", "file");
			}
		}

		// The page size is end minus start, capped at Integer.MAX_VALUE before the int cast; for
		// example, start 0 and end 100 send idx 0 and size 100.
		long size = _query.end() - _query.start();
		if (size > Integer.MAX_VALUE) {
			size = Integer.MAX_VALUE;
		}
		w.add("path",  _root.path());
		w.add("idx",  _query.start());
		w.add("size", (int)size);
		w.add("deep",  _query.deep());
		if (_query.pattern() != null) {
			w.add("pattern",  _query.pattern());
		}
		w.add("get-files",  _getFiles);
		// Counting is always requested, whatever the query holds.
		w.add("count", true);
	}


	@Override
	protected String createServiceName() {
		return "file.search";
	}

}
