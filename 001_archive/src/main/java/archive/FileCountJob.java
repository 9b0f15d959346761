/*
 * Walks a directory tree counting directories, files and total file bytes, as a probe task that is
 * also a cancellable Job. doWork moves the state from WAITING to EXECUTING, then to COMPLETED or
 * TERMINATED. execute, called from another thread, only sets a termination flag that scan checks
 * at every entry. Counters and state change under the object lock, so writeTo can report them
 * while a scan is running.
 */
package archive;

import arc.mf.applet.dti.job.Job;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

public class FileCountJob extends ProbeTask implements Job {

	private JobState state = JobState.WAITING;
	private Date startTime = new Date();
	
	private File root;
	private boolean skipUnreadable;
	
	private long directories;
	private long files;
	private long size;
	private boolean terminated;
	
	public FileCountJob(File file, boolean skipUnreadable) {
		
		this.root = file;
		this.skipUnreadable = skipUnreadable;
		
		this.directories = 0;
		this.files = 0;
		this.size = 0;
		this.terminated = false;
	}

	@Override
	public String getTitle() {
		return "file-count";
	}

	@Override
	public Date getCreatedDate() {
		return startTime;
	}

	@Override
	public String getDescription() {
		return getTitle() + ": " + root.getAbsolutePath();
	}

	@Override
	public synchronized JobState getOutput() {
		return state;
	}

	/**
	 * Requests termination rather than running anything: scan throws ExTerminated at its next
	 * entry, and doWork then replaces this TERMINATING state with TERMINATED.
	 */
	@Override
	public synchronized void execute() {
		setState(JobState.TERMINATING);
		terminated = true;
	}
	
	public synchronized boolean isTerminated() {
		return terminated;
	}
	
	@Override
	public synchronized void writeTo(XmlWriter w) throws IOException {
		w.add("directories", directories);
		w.add("files", files);
		w.add("size", size);
	}

	private synchronized void setState(JobState state) {
		this.state = state;
	}

	private synchronized void incrementDirectories() {
		directories += 1;
	}
	
	private synchronized void recordFile(long length) {
		files += 1;
		size += length;
	}
	
	// Potentially recursive code to scan the specified File
	private void scan(File file) throws Job.ExTerminated {
		
		if (isTerminated()) {
			throw new Job.ExTerminated();
		}
		
		if (file.isDirectory()) {
			File[] entries = (file != root && Files.isSymbolicLink(file.toPath())) ? null : file.listFiles();
			// listFiles returns null for unreadable directories; those still count as one
			// directory with no contents. Symbolic links to directories below root are not followed and
			// count the same way.
			if (entries!=null) {
				for (int i=0; i<entries.length; i++) {
					scan(entries[i]);
				}
			}
			// A directory is counted after its children. For example, a root holding two files and
			// one empty subdirectory gives directories 2 and files 2.
			incrementDirectories();		
		} else {
			// With skipUnreadable set, a file that cannot be read adds to neither the file count
			// nor the size.
			if (!skipUnreadable || file.canRead()) {
				recordFile(file.length());
			}
		}
	}

	@Override
	protected String doWork() throws IOException {
	
		this.setState(JobState.EXECUTING);

		try {
			scan(root);
			this.setState(JobState.COMPLETED);
		} catch (Job.ExTerminated ex) {
			System.out.println("File count job terminated!");
			this.setState(JobState.TERMINATED);
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	
		// The returned result element is empty; the counts are reported only through writeTo.
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.pop();
		
		return w.getResult();
	}

}
