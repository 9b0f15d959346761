/*
 * Models a local directory reported by the DTI file system, built either from an XML element
 * (path, name, description, mtime, can-write) or from a bare path. Listing and icon lookup go
 * through DTI.fileSystem() using this directory's path. For transfer it is reduced to a
 * TransferableState holding only the path in slot 0. The factory that declareTransferable
 * registers rebuilds it from that slot through the path constructor, so after a round trip mtime
 * is -1, write access is false and description is null.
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

public class DTIDirectory implements LocalFile, TransferableObject {
	
	
	/**
	 * Registry key that both transferableObjectType and declareTransferable use, so a transferred
	 * state can be turned back into a DTIDirectory.
	 */
	public static final String TRANSFER_TYPE = "arc:dti:directory";
	
	private String _path;
	private String _name;
	private String _description;
	private long _mtime;
	private boolean _canWrite;
	
	private TransferableState _ts;
	
	
	public DTIDirectory(XmlElement fe) {
	
		_path = fe.value("path");
		_name =  fe.value("name");
		_description = fe.value("description");

		// A missing or unparseable mtime gives -1 instead of failing construction, and can-write
		// below likewise falls back to false.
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
	 * The name is taken from the path through FileUtil.name, and the description stays null.
	 */
	public DTIDirectory(String path) {
		_path = path;
		_name = FileUtil.name(path);
		_mtime = -1;
		_canWrite = false;
	}
	
	/**
	 * Equality is by path alone, so directories with the same path but different mtimes compare
	 * equal.
	 */
	public boolean equals(Object o) {
		if (o == null || (!(o instanceof DTIDirectory))) {
			return false;
		}
		return ObjectUtil.equals(path(), ((DTIDirectory)o).path());
	}
	
	public void consumed() {
		// Not used
	}
	
	public boolean isBrowserObject() {
		return false;
	}
	public boolean isDirectory() {
		return true;
	}
	public boolean isFile() {
		return false;
	}
	public String path() {
		return _path;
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
	/**
	 * The start and end range and the handler pass straight to the file system, which does the
	 * actual listing for this path.
	 */
	public void files(Filter f, long start, long end, FileHandler fh) {
		DTI.fileSystem().files(f, path(), start, end, fh);
	}
	public long length() {
		return 0;
	}
	
	
	public String iconURL(int size) {
	
		LocalFileSystem fs = DTI.fileSystem();
		// Returns null when no DTI file system is available, rather than failing.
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
						return new DTIDirectory(s.stringValue(0));
					}
				}
			);
	}
	
	public String transferableObjectType() {
		return TRANSFER_TYPE;
	}
	public TransferableState transferableState() {
	
		// The state is built once and cached; the fields have no setters, so the cached path stays
		// current.
		if (_ts == null) {
			_ts = new TransferableState(transferableObjectType());
			_ts.set(0, _path);
		}
		
		return _ts;
	}
	
	public String toString() {
		return "Directory: " + path();
	}
}
