package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;
import arc.mf.applet.dti.job.Job;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Imports files and folders into assets, each under its own namespace and metadata (FileRecord),
 * with the built-in profile that makes each file an asset, over the applet's session to the
 * server. Import profiles named on the server can't be compiled in this build, so a record that
 * names one fails the job.
 */
public class ImportJob extends ProbeTask implements Job {

	private final String serverName;
	private final List records;
	private final Date created = new Date();
	private JobState state = JobState.WAITING;
	private boolean terminating = false;
	private FileSystemCompiler compiler = null;
	private int imported = 0;
	private Throwable error = null;

	public ImportJob(String serverName, List records) {
		this.serverName = serverName;
		this.records = records;
	}

	@Override
	public String getTitle() {
		return "import";
	}

	@Override
	public Date getCreatedDate() {
		return created;
	}

	@Override
	public String getDescription() {
		return "import: " + records.size() + " file(s)";
	}

	@Override
	public synchronized JobState getOutput() {
		return state;
	}

	/**
	 * Asks the job to end: the running compiler is terminated, and no later record starts.
	 */
	@Override
	public synchronized void execute() {
		// Set under the same lock doWork holds while creating each compiler, so a request either
		// stops the running compiler or is seen before the next record starts.
		terminating = true;
		state = JobState.TERMINATING;
		if (compiler != null) {
			compiler.terminate();
		}
	}

	@Override
	public synchronized void writeTo(XmlWriter w) throws IOException {
		w.startElement("progress");
		w.writeIntElement("total", records.size());
		w.writeIntElement("imported", imported);
		w.endElement();
		if (error != null) {
			w.writeElement("error", String.valueOf(error.getMessage()));
		}
	}

	private synchronized void setState(JobState state) {
		this.state = state;
	}

	@Override
	protected String doWork() throws ConstructMetadata.ConstructMetadataException, Job.ExTerminated, IOException {
		setState(JobState.EXECUTING);
		ServerConnection session = ConnectionProbe.openSession(serverName);
		try {
			for (Object o : records) {
				FileRecord r = (FileRecord) o;
				// Checked before any work on the record, so records before it stay imported when a
				// later one names a profile.
				if (r.getProfile() != null) {
					throw new IOException("Import profile " + r.getProfile() + ": import profiles cannot be compiled in this build");
				}
				CompileOptions options = new CompileOptions();
				options.setNamespace(r.getNamespace());
				options.setGeoshape(r.getMetaOne());
				options.setMeta(r.getMetaTwo(), false);
				options.setExtra(r.getMetaThree());
				// Every file matches, so each one becomes an asset.
				AlwaysTrueConstruct rule = new AlwaysTrueConstruct(null);
				rule.setFlag(Boolean.TRUE);
				synchronized (this) {
					if (terminating) {
						throw new Job.ExTerminated();
					}
					// Assigned under the lock so execute can terminate this compiler.
					compiler = new FileSystemCompiler(new File(r.getPath()), new Profile("all", null, rule));
				}
				try {
					new FileSystemTaskRunner(compiler, options).compile(session);
				} catch (FileSystemCompiler.ExTerminated e) {
					throw new Job.ExTerminated();
				}
				synchronized (this) {
					// A terminated compiler may also just stop, without throwing.
					if (terminating) {
						throw new Job.ExTerminated();
					}
					imported++;
				}
			}
			// Also reached with no records, leaving imported at 0.
			setState(JobState.COMPLETED);
		} catch (Job.ExTerminated e) {
			// Termination ends the task normally, with no exception, only the TERMINATED state.
			setState(JobState.TERMINATED);
		} catch (Throwable t) {
			synchronized (this) {
				error = t;
				state = JobState.ERROR;
			}
			// The error is kept for writeTo before rethrowing; the session is closed in every
			// case.
			throw t;
		} finally {
			session.close();
		}
		return null;
	}
}
