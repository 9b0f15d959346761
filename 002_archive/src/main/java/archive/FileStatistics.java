package archive;

import arc.mf.dti.agent.task.Task;
import arc.xml.XmlDocMaker;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A task of the agent that counts the folders, files and bytes below a folder.
 */
public class FileStatistics extends Task implements FileWalker.Visitor {

	private final File root;
	private long nbDirectories;
	private long nbFiles;
	private long nbCanRead;
	private long totalSize;

	public FileStatistics(String creator, File root) {
		super(null, "file.statistics", creator);
		this.root = root;
	}

	/**
	 * Submits the task, kept for timeout milliseconds once it has ended, and writes its status.
	 */
	public void report(XmlWriter w, long timeout) throws XmlDocMaker.ExNoRootNode {
		submitWithTimeoutAndWriteXml(w, timeout);
	}

	@Override
	protected void doWork() throws FileNotFoundException {
		FileWalker.walk(root, true, this);
	}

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
		return !isAbortRequested();
	}

	@Override
	protected synchronized void writeDetailsXml(XmlWriter w, boolean showDetails) {
		FileInfoWriter.write(w, root, root.getName(), null);
		w.writeLongElement("nb-directories", nbDirectories);
		w.writeLongElement("nb-files", nbFiles);
		w.writeLongElement("nb-can-read", nbCanRead);
		w.writeLongElement("total", nbDirectories + nbFiles);
		w.writeLongElement("total-size", totalSize);
	}
}
