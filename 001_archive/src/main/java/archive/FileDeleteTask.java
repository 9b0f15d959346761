/*
 * Deletes a path depth first, counting the directories and files it removes. It stops at the first
 * entry that cannot be deleted and keeps that entry's absolute path in failedPath. A symbolic link
 * is deleted as an entry in its own right and never followed.
 */
package archive;

import java.io.File;
import java.nio.file.Files;

/**
 * Task that deletes a file or a directory, recursively.
 */
public class FileDeleteTask extends ProbeTask {

	private String path;

	private long dirCount;
	private long fileCount;

	private String failedPath;

	public FileDeleteTask(String path) {
		this.path = path;
		this.dirCount = 0;
		this.fileCount = 0;
		this.failedPath = null;
	}

	public long getDirCount() {
		return dirCount;
	}

	public long getFileCount() {
		return fileCount;
	}

	public String getFailedPath() {
		return failedPath;
	}

	@Override
	public String getDescription() {
		return "file-or-directory-delete: " + path;
	}

	@Override
	protected String doWork() {
		File target = new File(path);
		deleteRecursive(target);
		return null;
	}

	private boolean deleteRecursive(File file) {

		boolean dir = false;
		// A directory's contents are removed before the directory itself. A failing child returns
		// false at once, which leaves later siblings and the parent in place.
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			dir = true;
			File[] entries = file.listFiles();
			// A null listing skips the children, but deleting the directory itself is still
			// attempted.
			if (entries != null) {
				for (int i=0; i<entries.length; i++) {
					boolean deleted = deleteRecursive(entries[i]);
					if (!deleted) {
						return false;
					}
				}
			}
		}
		boolean deleted = FileUtils.deleteFile(file);
		if (deleted) {
			if (dir) {
				dirCount++;
			} else {
				fileCount++;
			}
			return true;
		} else {
			failedPath = file.getAbsolutePath();
			return false;
		}
	}
}
