package archive;

import arc.mf.applet.dti.job.Job;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The applet's jobs by ticket: a job is handed in once it has been started (ProbeTask.submit), and
 * is described, terminated and removed by its ticket.
 */
public class JobManager {

	private static final Map<Long, Job> jobs = new LinkedHashMap<>();
	private static long lastTicket = 0;

	public static synchronized long submit(Job job) {
		jobs.put(++lastTicket, job);
		return lastTicket;
	}

	private static synchronized Job get(long ticket) {
		Job job = jobs.get(ticket);
		if (job == null) {
			throw new IllegalArgumentException("No job with ticket " + ticket);
		}
		return job;
	}

	/**
	 * The job's ticket, title, state and creation time.
	 */
	public static String status(long ticket) {
		XmlStringWriter w = new XmlStringWriter();
		writeStatus(w, ticket, get(ticket));
		return w.getResult();
	}

	private static void writeStatus(XmlWriter w, long ticket, Job job) {
		w.startElement("job", new String[] { "ticket", String.valueOf(ticket), "type", job.getTitle(), "state",
				job.getOutput().name(), "ctime", String.valueOf(job.getCreatedDate().getTime()) });
		w.endElement();
	}

	/**
	 * The job's status with its progress.
	 */
	public static String describe(long ticket) throws IOException {
		XmlStringWriter w = new XmlStringWriter();
		writeDescription(w, ticket, get(ticket));
		return w.getResult();
	}

	private static void writeDescription(XmlWriter w, long ticket, Job job) throws IOException {
		w.startElement("job", new String[] { "ticket", String.valueOf(ticket), "type", job.getTitle(), "state",
				job.getOutput().name(), "ctime", String.valueOf(job.getCreatedDate().getTime()) });
		job.writeTo(w);
		w.endElement();
	}

	public static synchronized String describeAll() throws IOException {
		XmlStringWriter w = new XmlStringWriter();
		w.startElement("jobs");
		for (Map.Entry<Long, Job> e : jobs.entrySet()) {
			writeDescription(w, e.getKey(), e.getValue());
		}
		w.endElement();
		return w.getResult();
	}

	/**
	 * Asks the job to end (Job.execute); with remove, it is forgotten too.
	 */
	public static synchronized void terminate(long ticket, boolean remove) {
		get(ticket).execute();
		if (remove) {
			jobs.remove(ticket);
		}
	}

	/**
	 * Forgets a job that has finished; false while it runs.
	 */
	public static synchronized boolean remove(long ticket) {
		if (!get(ticket).getOutput().isFinished()) {
			return false;
		}
		jobs.remove(ticket);
		return true;
	}
}
