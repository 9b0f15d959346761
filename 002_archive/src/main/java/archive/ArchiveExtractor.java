package archive;

import java.io.File;
import java.io.IOException;

public class ArchiveExtractor {

	/**
	 * Writes each file entry under output and returns the number of files written. Existing files
	 * that are skipped are not counted, and directory entries are ignored.
	 */
	public static long extract(EntryReader source,
			File output, boolean prefixAssetId, boolean overwriteExisting, boolean finalReadOnly, TaskListener2 l) {
		try {
			if (source == null) {
				throw new Exception("No archive has been supplied to archive extraction");
			}
			
			/* How many files were extracted? */
			long count = 0;
			
			// A null output resolves against the current directory. The path is canonical so that
			// isWithin compares resolved paths.
			String basePath = (output == null ? new File("") : output).getCanonicalPath();
			
	        ChunkEntry ze = source.next();
	        
	        while (ze != null) {
	        	if (ze.isDirectory() == false) {
	        		
		        	String name = ze.getName();
	            	
	            	// Drops the first path segment, so "123/a/b.txt" becomes "a/b.txt". A name
	            	// without a slash is kept whole.
	            	if (prefixAssetId == false) {
	            		int firstSlash = name.indexOf('/');
		            	if (firstSlash != -1) {
		            		name = name.substring(firstSlash + 1);
		            	}
	            	}
	            	
		            File dest = new File(output, name);
		            // Entries that resolve outside the base, such as "../x", stop the whole
		            // extraction before any directory is created for them.
		            if (!isWithin(basePath, dest)) {
		            	throw new Exception("Archive entry is outside of the output directory: " + ze.getName());
		            }
		            /* Create output directory if it doesn't exist. */
		            File outputDir = dest.getParentFile();
		            if (outputDir != null) {
		            	outputDir.mkdirs();
		            }
		            
		            /* Never overwrite existing names? Then only write if file DOES NOT already exist. */
		            boolean shouldWrite = true;
		            if (dest.exists()) {
		            	if (overwriteExisting) {
		            		FileDeleter.deleteFile(dest);
		            	} else {
		            		shouldWrite = false;
		            	}
		            }
		            
		            DescribedInputStream is = ze.getStream();
		            if (l != null) {
		            	/* Wrap in progress listener. */
		            	is = new ProgressInputStream(new ProgressListener2(l), is, true);
		            }
		            
		            if (shouldWrite) {
		            	StreamUtils.copyToFile(is, dest);
		            	count++;
		            } else {
		            	/* Skip over the data where it is and advance the progress listener. */
		            	StreamUtils.copy(is, new CountingNullOutputStream());
		            }
		            
		            // Applied even when an existing file was kept instead of written.
		            if (finalReadOnly) {
		            	dest.setReadOnly();
		            }

		            // Called once per file entry, whether written or skipped.
		            if (l != null) {
		            	l.onFinish();
		            }
	        	}
	            ze = source.next();
	        }
	        
	        return count;
		} catch (Throwable ex) {
			throw rethrowUnchecked(ex);
		}
	}

	/* Extracts the entries created by the factory, skipping optional ones; does not close the factory. */
	public static long extract(Factory af, File dir, boolean keepPaths, boolean overwrite, boolean readOnly, ProgressTracker pt) {
		long count = 0;
		try {
			if(af == null) {
				throw new Exception("No archive has been supplied to archive extraction");
			}
			String basePath = (dir == null ? new File("") : dir).getCanonicalPath();
			// Entries are pulled until create returns null. Optional nodes are skipped without
			// reading their target stream.
			for(ArchiveNode n = af.create(); n != null; n = af.create()) {
				if(n.isOptional()){
					continue;
				}
				String path = n.getName();
				if(!keepPaths) {
					int stop = path.indexOf('/');
					if(stop != -1) {
						path = path.substring(stop + 1);
					}
				}
				File file = new File(dir,path);
				if(!isWithin(basePath, file)) {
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
				// ProgressInputStream is a DescribedInputStream; without a tracker it only passes the
				// reads through, and its remaining() is the entry's bytesRemaining().
				DescribedInputStream src = new ProgressInputStream(pt == null ? null : new DelegatingListener(pt), n.getTarget(), true);
				if(extract) {
					StreamUtils.copyToFile(src, file);
					count++;
				} else {
					//Still need to drain the stream...
					StreamUtils.copy(src, new CountingOutputStream(), (CopyMonitor) null);
				}
				if(readOnly) {
					file.setReadOnly();
				}
				if(pt != null) {
					//update progress status for the asset...
					pt.awaitCompletion();
				}
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
		return count;
	}

	/* Whether the file resolves to a location below the given canonical base path. */
	private static boolean isWithin(String basePath, File f) throws IOException {
		// The separator is appended so a base of "/out" does not accept "/outside/x". The base
		// directory itself never counts as within.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return f.getCanonicalPath().startsWith(prefix);
	}

	/* Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
