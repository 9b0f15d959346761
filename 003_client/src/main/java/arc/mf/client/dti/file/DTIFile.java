/*
 * Models a single local file reported by DTI, built from an XML element or from a path with an
 * optional length, where -1 means unknown. A file has no children, so files() answers its handler
 * at once without touching the file system. Its transfer state holds the path in slot 0 and the
 * length in slot 1. The registered factory rebuilds a DTIFile from these, so description is null,
 * mtime is 0 and write access is false after a round trip.
 */
package arc.mf.client.dti.file;

import arc.mf.client.dti.DTI;
import arc.mf.client.dti.LocalFileSystem;
import arc.mf.client.file.FileHandler;
import arc.mf.client.file.FileUtil;
import arc.mf.client.file.LocalFile;
import arc.mf.client.transferable.TransferableObject;
import arc.mf.client.transferable.TransferableObjectFactory;
import arc.mf.client.transferable.TransferableObjectRegistry;
import arc.mf.client.transferable.TransferableState;
import arc.mf.client.util.ObjectUtil;
import arc.mf.client.xml.XmlElement;

public class DTIFile implements LocalFile, TransferableObject {
		
	public static final String OBJECT_TYPE = "File";
	public static final String TRANSFER_TYPE = "arc:dti:file";
	
	private String _path;
	private String _name;
	private String _description;
	private long _length;
	private long _mtime;
	private boolean _canWrite;
	
	private TransferableState _ts;
		
	
	/**
	 * With no length given, it is -1, meaning the size is unknown.
	 */
	public DTIFile(String path) {
		this(path, -1);
	}
	
	/**
	 * Only the path, name and length are set here; mtime stays at the Java default of 0, and
	 * description stays null.
	 */
	public DTIFile(String path, long length) {
		_path = path;
		_name = FileUtil.name(path);
		_length = length;
	}
	
	public DTIFile(XmlElement fe) {
	
		_path = fe.value("path");
		_name =  fe.value("name");
		_description = fe.value("description");

		// Each optional attribute falls back on its own: size and mtime to -1, can-write to false.
		try {
			_length = fe.longValue("size");
		} catch (Throwable t) {
			_length = -1;
		}
		
		try {
			_mtime = fe.longValue("mtime");
		} catch (Throwable t) {
			_mtime = -1;
		}
		
		try {
			_canWrite = fe.booleanValue("can-write");
		} catch (Throwable t) {
			_canWrite = false;
		}

	}
	
	/**
	 * Equality is by path only; because of instanceof, a DTINativeFile with the same path also
	 * compares equal.
	 */
	public boolean equals(Object o) {
		if (o == null || (!(o instanceof DTIFile))) {
			return false;
		}
		return ObjectUtil.equals(path(), ((DTIFile)o).path());
	}
	
	public void consumed() {
		// Not used
	}
	
	/*
	 * (non-Javadoc)
	 * @see arc.mf.client.file.LocalFile#files(arc.mf.client.file.LocalFile.Filter, long, long, arc.mf.client.file.FileHandler)
	 */
	public void files(Filter f, long start, long end, FileHandler fh) {
		// Is a file, it does not have files
		fh.process(0, 0, 0, null);
	}
	
	public boolean isBrowserObject() {
		return false;
	}
	public boolean isDirectory() {
		return false;
	}
	public boolean isFile() {
		return true;
	}
	public String path() {
		return _path;
	}
	public long length() {
		return _length;
	}
	public String name() {
		return _name;
	}
	public String description() {
		return _description;
	}
	public long lastModified() {
		return _mtime;
	}
	public boolean canWrite() {
		return _canWrite;
	}
	public String iconURL(int size) {
		
		LocalFileSystem fs = DTI.fileSystem();
		// Returns null when no DTI file system is present.
		if (fs == null) {
			return null;
		}
		return fs.iconURL(_path, size);
	}
	
	public static void declareTransferable() {
		TransferableObjectRegistry.declare(
				TRANSFER_TYPE,
				new TransferableObjectFactory() {
					public TransferableObject create(TransferableState s) {
						return new DTIFile(s.stringValue(0), s.longValue(1));
					}
				}
			);
	}
	public String transferableObjectType() {
		return TRANSFER_TYPE;
	}
	/**
	 * Built lazily and cached: slot 0 is the path and slot 1 the length, matching what the factory
	 * in declareTransferable reads back.
	 */
	public TransferableState transferableState() {
	
		if (_ts == null) {
			_ts = new TransferableState(transferableObjectType());
			_ts.set(0, _path);
			_ts.set(1, _length);
		}
		
		return _ts;
	}
	
	public String toString() {
		return "File: " + _path;
	}

}
