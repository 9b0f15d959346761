package archive;

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.ConstructMetadata;
import arc.mf.applet.dti.db.XmlDB;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * A unit of work that runs at most once on a pooled executor thread. Callers block on this
 * object's monitor until perform() records a result or a failure.
 */
public abstract class ProbeTask {
	
	public ProbeTask() {
		queued = false;
		done = false;
		failure = null;
		result = null;
	}

	/** Set to true as soon as the task is accepted for submission. */
	private boolean queued;
	
	/** Set to true when the task completed successfully. */
	private boolean done;
	
	/** The failure associated with the task. */
	private Throwable failure;

	/* Output of the task. */
	private String result;

	/** Waits for the completion (success or failure) of ths task. */
	private synchronized void awaitCompletion() {
		// done becomes true only on success. A failure leaves it false, so the failure check
		// inside this loop is what ends the wait in that case.
		if (failure != null) {
			throw sneakyThrow(failure);
		}
		while (!done) {
			try {
				wait();
			} catch (Throwable ignore) {
			}
			if (failure != null) {
				// The recorded failure is rethrown as it is, checked or not, without wrapping.
				throw sneakyThrow(failure);
			}
		}
	}

	/**
	 * Submit the task; a no-op if this task has already been submitted.
	 */
	
	public synchronized void submit() {
		// Dispatch happens under this object's monitor, so two threads calling submit at once
		// still queue the task only once.
		if (!queued) {
			/* Can only submit once. */
			queued = true;

			/* Submit the task. */
			TaskDispatcher2.dispatch(this);
		}
	}

	/** Submits the task (if not yet submitted) and waits for it to complete. */
	
	public synchronized void submitAndWait() {
		submit();
		awaitCompletion();
	}

	/** Returns the result (will wait for completion). */
	
	public synchronized String getResult() {
		submitAndWait();
		return result;
	}

	/** Sets the result and signals the waiting threads. */
	private synchronized void setResult(String result_) {
		result = result_;
		done = true;
		notifyAll();
	}

	/** Sets the failure and signals the waiting threads. */
	private synchronized void setError(Throwable failure_) {
		failure = failure_;
		notifyAll();
	}

	/** Performs the task on the calling thread and sets the result. */
	public final void perform() {
		// perform is not synchronized, so doWork runs without this monitor. That lets getResult
		// callers hold it and sit in wait() meanwhile.
		try {
			System.out.println("RUNNING TASK: " + getDescription());
			String result_ = doWork();
			System.out.println("COMPLETED: " + result_);
			setResult(result_);
		} catch (Throwable t) {
			System.out.println("ERROR: " + t.getMessage());
			t.printStackTrace();
			setError(t);
		}
	}

	/** Do the work for this task. */
	
	protected abstract String doWork()
		throws ArchiveXmlOutput.ExInvalidType, 
			ConstructMetadata.ConstructMetadataException, XmlDB.ExNotFound,
			ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, 
			ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExServer, ServerClient.ExSessionInvalid, 
			ExSyntaxError, XPath.ExInvalid, IOException, Job.ExTerminated, 
			DataFormatException;

	
	public abstract String getDescription();

	/** Rethrows the given throwable without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased at run time, so t is thrown unchanged while the compiler sees no
		// checked exception escape.
		throw (T) t;
	}

}
