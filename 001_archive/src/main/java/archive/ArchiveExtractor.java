package archive;

import java.io.File;
import java.io.IOException;

public class ArchiveExtractor {
	/**
	 * Extracts files from the archive to the given destination. Does not
	 * close the factory.
	 * @param af The archive factory
	 * @param dir Directory in which to place the extracted files
	 * @param keepPaths Whether or not to keep the full entry paths in the
	 * extraction - if false, the first path component of each entry is
	 * removed. The directory structure will be created as needed.
	 * @param overwrite Whether or not to overwrite existing files - if true,
	 * files will be overwritten, otherwise they will be skipped
	 * @param readOnly Whether or not to make the extracted files read-only.
	 * @param pt Optional progress tracker
	 * @return The number of files written
	 */
	public static long extract(Factory af, File dir, boolean keepPaths, boolean overwrite, boolean readOnly, ProgressTracker pt) {
		long count = 0;
		try {
			if(af == null) {
				throw new Exception("No archive has been supplied to archive extraction");
			}
			// Entries are pulled until create returns null. Optional nodes are skipped without
			// reading their target stream.
			for(ArchiveNode n = af.create(); n != null; n = af.create()) {
				if(n.isOptional()){
					continue;
				}
				String path = n.getName();
				// Strips only the first path component, so "top/a/b.txt" becomes "a/b.txt". A name
				// with no slash is kept whole.
				if(!keepPaths) {
					int stop = path.indexOf('/');
					if(stop != -1) {
						path = path.substring(stop + 1);
					}
				}
				File file = new File(dir,path);
				// The check runs before mkdirs so no directory is ever created outside dir.
				if(!isWithin(dir, file)) {
					throw new Exception("Archive entry is outside the extraction directory: " + n.getName());
				}
				File fileDir = file.getParentFile();
				if(fileDir != null){
					fileDir.mkdirs();
				}
				boolean extract = true;
				if(file.exists()) {
					if(overwrite)
						FileUtils.deleteFile(file);
					else {
						extract = false;
					}
				}
				AbstractStream src = n.getTarget();
				if(pt != null) {
					src = new ProgressInputStream(new DelegatingListener(pt), src, true);
				}
				// Only written files are counted. Skipped existing files still get the read-only
				// flag when readOnly is set.
				if(extract) {
					StreamUtils.copyToFile(src, file);
					count++;
				} else {
					//Still need to drain the stream...
					StreamUtils.copy(src, new CountingOutputStream());
				}
				if(readOnly) {
					file.setReadOnly();
				}
				// Waits for the tracker after each entry, so progress is settled entry by entry.
				if(pt != null) {
					//update progress status for the asset...
					pt.awaitCompletion();
				}

			}
		}  catch (Throwable t) {
			// Checked failures, including the ones thrown above, propagate unwrapped.
			throw sneakyThrow(t);
		}
		return count;
	}

	// checks that the file resolves to a location inside the base directory
	private static boolean isWithin(File dir, File file) throws IOException {
		// A null dir means the current working directory. Canonical paths resolve ".." and
		// symlinks before comparison.
		File base = (dir != null) ? dir : new File("");
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops "/out" from accepting "/outer/x". The equals check allows
		// an entry that resolves to dir itself.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	// rethrows the throwable as it is, without wrapping checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
