/*
 * Probe task that records whether a path names an existing regular file, so a directory gives
 * false. doWork returns null, and callers read the flag from isExists afterwards.
 */
package archive;

import java.io.File;

public class FileExistsCheck extends ProbeTask {

	private String file;
	private boolean exists;

	public FileExistsCheck(String file) {
		this.file = file;
		this.exists = false;
	}

	public boolean isExists() {
		return exists;
	}

	@Override
	public String getDescription() {
		return "file-exists: " + file;
	}

	@Override
	protected String doWork() {
		this.exists = checkIsFile(file);
		return null;
	}

	private boolean checkIsFile(String file) {
		File f = new File(file);
		if (!f.exists()) {
			return false;
		}
		return f.isFile();
	}
}
