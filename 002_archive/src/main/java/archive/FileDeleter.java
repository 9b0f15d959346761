/*
 * Deletes files and directory trees bottom-up, telling an optional listener about each removal,
 * and offers path helpers for extensions and the deepest shared ancestor of several files. Every
 * single removal goes through deleteFile, so the logDeletes switch covers all of them.
 */
package archive;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileDeleter {
	public static volatile boolean logDeletes = false;
	public static volatile boolean abortRequested = false;
	
	public static boolean deleteRecursively(File target) {
		return deleteRecursively(target, null);
	}
	
	public static boolean deleteRecursively(File target, DeleteListener listener) {
		// Symbolic links are not descended into, so only the link itself is removed and the tree
		// it points at is kept.
		if (!Files.isSymbolicLink(target.toPath()) && !deleteChildren(target, listener))
			return false;

		// The length is read before deletion, while the file still exists; without a listener the
		// call is skipped and -1 is used.
		long length = (listener == null) ? -1 : target.length();

		if (deleteFile(target)) {
			if (listener != null)
				listener.onDeleted(target, length);
			
			return true;
		}

		if (listener != null) 
			listener.onDeleteFailed(target);

		return false;
	}

	public static boolean deleteChildren(File target) {
		return deleteChildren(target, null);
	}
	
	public static boolean deleteChildren(File target, DeleteListener listener) {
		// listFiles gives null for a plain file or unreadable directory, which counts as nothing
		// to delete and yields true.
		File[] children = target.listFiles();

		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (!Files.isSymbolicLink(children[i].toPath()) && !deleteChildren(children[i], listener))
					return false;

				long length = (listener == null) ? -1 : children[i].length();
				if ( deleteFile(children[i])) {
					if (listener != null) {
						listener.onDeleted(children[i], length);
					}
				} else {
					if (listener != null) {
						listener.onDeleteFailed(children[i]);
					}

					return false;
				}
			}
		}

		return true;
	}
	
	public static boolean deleteFile(File target) {
		if (target == null)
			return false;
		
		if (logDeletes) {
			boolean success = target.delete();
			
			String trace = StackTraces.getCallerTraceText();
			
			boolean indent = true;
			String line = LogFormatter.format2(3, "FILE-DELETE", "Delete: " + target.getAbsolutePath() + " [deleted=" + success + "]: " + trace, indent);
			System.out.println(line);
			return success;
		} else {
			return target.delete();
		}
	}
	
	public static String getExtension(String filePath) {
		if (filePath == null)
			return null;
		
		int loc = filePath.lastIndexOf('.');

		if (loc == -1)
			return null;

		// Uses the last dot, so "a.tar.gz" gives "gz"; a trailing dot as in "name." gives null.
		String ext = filePath.substring(loc + 1);

		if (ext.length() == 0)
			return null;

		return ext;
	}

	public static String removeExtension(String filePath) {
		if (filePath == null)
			return null;

		int loc = filePath.lastIndexOf('.');

		if (loc == -1)
			return filePath;

		return filePath.substring(0, loc);
	}

	/**
	 * Compares each file's root-first parent chain position by position up to the shortest chain;
	 * e.g. /a/b/c and /a/b/d give chains starting [/, /a, /a/b] and the result /a/b. File.equals
	 * compares paths as written, so null comes back when even the first entries differ.
	 */
	public static File commonAncestor(List files) {
		if (CollectionUtil.isNullOrEmpty(files))
			return null;
		
		if (files.size() == 1)
			return (File)files.get(0);
		
		List chains = new ArrayList(files.size());
		
		for (Iterator iter = files.iterator(); iter.hasNext();) {
			chains.add(pathChain((File) iter.next()));
		}

		int minLength = Integer.MAX_VALUE;
		
		for (Iterator iter = chains.iterator(); iter.hasNext();) {
			int chainLength = ((List)iter.next()).size();
			if (chainLength < minLength) {
				minLength = chainLength;
			}
		}
		
		File ancestor = null;
		for (int ix = 0; ix < minLength; ix++) {
			File candidate = null;
			
			for (Iterator iter = chains.iterator(); iter.hasNext();) {
				List chain = (List) iter.next();
				
				if (candidate == null)
					candidate = (File) chain.get(ix);
				else if (!candidate.equals(chain.get(ix))) {
					candidate = null;
					break;
				}
			}
			
			// The first disagreeing position ends the walk, returning the last position where all
			// chains matched.
			if (candidate == null)
				return ancestor;
			
			ancestor = candidate;
		}
		
		return ancestor;
	}
	
	private static List pathChain(File target) {
		List chain = new ArrayList();
		chain.add(target);
		
		for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
			chain.add(parent);
		}
		
		Collections.reverse(chain);
		return chain;
	}
}
