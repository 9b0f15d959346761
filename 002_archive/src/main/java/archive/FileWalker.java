package archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Walks the entries below a folder in name order, and those of its sub-folders when deep, until
 * the visitor says to stop.
 */
public class FileWalker {

	/**
	 * Receives each entry of a walk.
	 */
	public interface Visitor {

		public void visit(File file);

		public boolean shouldContinue();
	}

	public static void walk(File root, boolean deep, Visitor v) throws FileNotFoundException {
		if (root == null || !root.isDirectory()) {
			throw new FileNotFoundException("Not a folder: " + root);
		}
		visitChildren(root, deep, v);
	}

	private static boolean visitChildren(File dir, boolean deep, Visitor v) {
		File[] children = dir.listFiles();
		// listFiles returns null for a folder that can't be listed; it is skipped and the walk
		// goes on.
		if (children == null) {
			return true;
		}
		// Sorted so that entries are visited in the same order on every platform.
		Arrays.sort(children, Comparator.comparing(File::getName));
		for (File child : children) {
			if (!v.shouldContinue()) {
				return false;
			}
			// A folder is visited before its children.
			v.visit(child);
			// false from a sub-folder means the visitor said stop, which ends the whole walk.
			if (deep && child.isDirectory() && !visitChildren(child, true, v)) {
				return false;
			}
		}
		return true;
	}
}
