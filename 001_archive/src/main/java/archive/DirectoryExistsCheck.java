package archive;

import java.io.File;

/**
 * Probe task that records whether a path names an existing directory. doWork sets the flag and
 * returns null, so callers read the answer from isExists once the task has run.
 */
public class DirectoryExistsCheck extends ProbeTask {

	private String dir;
	private boolean exists;

	public DirectoryExistsCheck(String dir) {
		this.dir = dir;
		this.exists = false;
	}

	public boolean isExists() {
		return exists;
	}

	@Override
	public String getDescription() {
		return "directory-exists: " + dir;
	}

	@Override
	protected String doWork() {
		this.exists = checkIsDirectory(dir);
		return null;
	}

	private boolean checkIsDirectory(String dir) {
		File d = new File(dir);
		if (!d.exists()) {
			return false;
		}
		return d.isDirectory();
	}
}
