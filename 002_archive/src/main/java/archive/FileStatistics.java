package archive;

import arc.mf.dti.agent.task.Task;
import arc.xml.XmlDocMaker;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A task of the agent that counts the folders, files and bytes below a folder (or a file itself).
 */
public class FileStatistics extends Task implements FileWalker.Visitor {

	private final File root;
	private long nbDirectories;
	private long nbFiles;
	/**
	 * Counts readable files only; folders are not checked.
	 */
	private long nbCanRead;
	private long totalSize;

	public FileStatistics(String creator, File root) {
		this(null, creator, root);
	}

	/**
	 * A count that is part of the parent task, and stops when the parent aborts.
	 */
	public FileStatistics(Task parent, String creator, File root) {
		super(parent, "file.statistics", creator);
		this.root = root;
	}

	public synchronized long getFileCount() {
		return nbFiles;
	}

	public synchronized long getTotalSize() {
		return totalSize;
	}

	/**
	 * Submits the task, kept for timeout milliseconds once it has ended, and writes its status.
	 */
	public void report(XmlWriter w, long timeout) throws XmlDocMaker.ExNoRootNode {
		submitWithTimeoutAndWriteXml(w, timeout);
	}

	/**
	 * A file counts as itself; a folder counts what is below it.
	 */
	@Override
	protected void doWork() throws FileNotFoundException {
		if (root.isFile()) {
			// A file root is visited on its own, since FileWalker.walk throws for anything but a
			// folder.
			visit(root);
		} else {
			// The root folder itself is not counted, only what lies below it.
			FileWalker.walk(root, true, this);
		}
	}

	/**
	 * Synchronized with writeDetailsXml, so a status written during the count sees totals from one
	 * moment.
	 */
	@Override
	public synchronized void visit(File file) {
		if (file.isDirectory()) {
			nbDirectories++;
		} else {
			nbFiles++;
			totalSize += file.length();
			if (file.canRead()) {
				nbCanRead++;
			}
		}
	}

	@Override
	public boolean shouldContinue() {
		// Once an abort is asked, the walk stops before the next entry.
		return !isAbortRequested();
	}

	@Override
	protected synchronized void writeDetailsXml(XmlWriter w, boolean showDetails) {
		FileInfoWriter.write(w, root, root.getName(), null);
		w.writeLongElement("nb-directories", nbDirectories);
		w.writeLongElement("nb-files", nbFiles);
		w.writeLongElement("nb-can-read", nbCanRead);
		// Counts entries, folders plus files, not bytes.
		w.writeLongElement("total", nbDirectories + nbFiles);
		w.writeLongElement("total-size", totalSize);
	}
}
