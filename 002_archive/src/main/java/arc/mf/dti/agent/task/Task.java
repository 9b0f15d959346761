package arc.mf.dti.agent.task;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServerClient;
import arc.mf.dti.agent.ApplicationManager;
import arc.mf.dti.agent.modules.asset.AssetImportProfile;
import arc.mf.dti.agent.server.RoutingTable;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import archive.SystemTime;
import archive.Exceptions;
import archive.TaskRegistry;
import archive.TaskRunnable;
import archive.TaskState2;
import archive.XmlWriter;
import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler.ExTerminated;
import arc.file.matching.parser.ExSyntaxError;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.dti.agent.ApplicationManager.ExNoDesktop;
import arc.mf.dti.agent.modules.asset.AssetImportProfile.ExNotFound;
import arc.mf.dti.agent.server.RoutingTable.ExNoRoute;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.util.Date;

/**
 * Generic encapsulation of a task.
 */
public abstract class Task {

	/**
	 * Reference to the parent task. This will be null for top level tasks.
	 */
	private Task parent;

	/**
	 * Identifier for this task.
	 */
	private long taskId;

	/**
	 * Human readable name for this task.
	 */
	private String name;

	/**
	 * Type of this task. Purely for classification purposes.
	 */
	private String type;

	/**
	 * State of the task.
	 */
	private TaskState2 state;

	/**
	 * Creation time of the task, in System.currentTimeMillis() units.
	 */
	private long creationTime;

	/*
	 * End time for the task. If this value is -1, the task is still active,
	 * otherwise said value represents the last time the task changed state
	 */
	private long endTime;

	/**
	 * How long, after completion of the task, will the system keep the task
	 * active. If endTime is -1, this value is inexistent.
	 */
	private long timeout;

	/**
	 * Reference to the exception that caused the task to fail, in case it
	 * failed.
	 */
	private Throwable error;

	/**
	 * Constructor. Creates the task on the INITIAL state, but does not start
	 * it.
	 */
	public Task(Task parent, String type, String name) {

		// The id stays -1 until submit registers the task; end time and timeout both start at -1.
		this.parent = parent;
		this.type = type;

		/*
		 * Task ID assigned after creation.
		 */
		this.taskId = -1;
		this.name = name;
		this.state = TaskState2.INITIAL;
		this.creationTime = SystemTime.currentTimeMillis();

		/*
		 * Task has no end time yet
		 */
		this.endTime = -1;

		/*
		 * Tasks have no timeout after completion
		 */
		this.timeout = -1;

		this.error = null;
	}

	/**
	 * Returns the task's type.
	 */
	public String getType() {

		return this.type;
	}

	/**
	 * Returns the task's identifier.
	 */
	public long getId() {

		return this.taskId;
	}

	/**
	 * Returns the human-readable name of this task.
	 */
	public String getName() {

		return this.name;
	}

	/**
	 * Returns the time of creation of this task, millisecond units since epoch.
	 */
	public long getCreationTime() {

		return this.creationTime;
	}

	/**
	 * Returns the current state of this task.
	 */
	public synchronized TaskState2 getState() {

		return this.state;
	}

	/**
	 * Returns the time this task ended, millisecond units since epoch.
	 */
	public synchronized long getEndTime() {

		return this.endTime;
	}

	/**
	 * Returns the amount of millisecods this task has lasted or lasted, once it
	 *         is complete.
	 */
	public synchronized long getDuration() {

		// While endTime is -1 the task is still running, so the duration is measured against now;
		// for example, created at 1000 and ended at 4500 gives 3500.
		if (this.endTime == -1) {

			return (SystemTime.currentTimeMillis() - this.creationTime);

		} else {

			return (this.endTime - this.creationTime);
		}
	}

	/**
	 * Requests the abort of this task and all its children. Returns false if
	 * the task has already finished.
	 */
	public synchronized boolean abort() {

		// This only changes the state. The work stops only when doWork calls checkAborted, and
		// child tasks see the request through isAbortRequested.
		if (this.state.isFinished()) {

			return false;
		}

		this.state = TaskState2.ABORTING;
		return true;
	}

	/**
	 * Removes this task from the task collection. This will only work in the
	 * task has been marked as completed.
	 */
	public synchronized boolean removeIfFinished() {

		if (!this.state.isFinished()) {

			return false;
		}

		TaskRegistry.removeTask(this);
		return true;
	}

	/**
	 * Submits the task for execution, has no timeout.
	 */
	public void start() {

		this.submit(-1);
	}

	/**
	 * Submits the task for execution, with a specified timeout in case of
	 * failure or completion.
	 */
	public void submit(long timeout) {

		// Only a task in INITIAL can be submitted, so a second submit is ignored.
		if (!this.state.equals(TaskState2.INITIAL)) {

			return;
		}

		// A timeout of -1 means the task is never removed, 0 removes it as soon as it ends, and a
		// positive value lets checkTimeout remove it once that many milliseconds have passed since
		// the end.
		this.timeout = timeout;
		// The id is taken from the registry before the state changes and before the thread starts,
		// so the running task always has its real id.
		this.taskId = TaskRegistry.addTask(this);
		this.state = TaskState2.SUBMITTED;

		// Each submitted task runs on its own new thread.
		new Thread(new TaskRunnable(this)).start();
	}

	/**
	 * Submits the task without timeout and writes its status.
	 */
	public void submitAndWriteXml(XmlWriter w)
			throws XmlDocMaker.ExNoRootNode {

		this.submit(-1);
		this.writeStatusXml(w);
	}

	/**
	 * Submits the task with the given timeout and writes its status.
	 */
	public void submitWithTimeoutAndWriteXml(XmlWriter w,
			long timeout) throws XmlDocMaker.ExNoRootNode {

		this.submit(timeout);
		this.writeStatusXml(w);
	}

	/**
	 * Writes the task id with its submission status, and the full task
	 * description if it has already ended.
	 */
	private synchronized void writeStatusXml(XmlWriter w)
			throws XmlDocMaker.ExNoRootNode {

		// A short task may already have ended by the time this runs; in that case the full
		// description is written too.
		if (this.hasEndTime()) {

			w.writeLongElement("id", new String[] { "status", "completed" },
				this.getId());

			this.writeXml(w, true);

		} else {

			w.writeLongElement(
				"id",
				new String[] { "status", "submitted" },
				this.getId());
		}
	}

	/**
	 * Returns whether this task has an end time set.
	 */
	public synchronized boolean hasEndTime() {

		if (this.endTime == -1) {

			return false;
		}

		return true;
	}

	/**
	 * Executes the task. Called by the thread scheduler. Any exception that is
	 * thrown is recorded as the task's error.
	 */
	public void execute() {

		try {

			// Clears any earlier end time so the task reads as active again while it runs.
			this.clearEndTime();

			this.setState(TaskState2.RUNNING);
			this.doWork();

			this.setState(TaskState2.COMPLETED);
			// onCompleted runs after the state is set to COMPLETED. If it throws, the catch below
			// switches the task to FAILED.
			this.onCompleted();

		} catch (Task.ExAborted e) {

			this.setState(TaskState2.ABORTED);
			this.onAborted();
			// The return still runs the finally block, so markEnd is reached on every path.
			return;

		} catch (Throwable e) {

			// Any other exception thrown after an abort request is treated as an abort, not
			// recorded as an error.
			if (this.getState().equals(TaskState2.ABORTING)) {

				this.setState(TaskState2.ABORTED);
				this.onAborted();
				return;
			}

			this.setError(e);
			this.onFailed();

		} finally {

			this.markEnd();
		}
	}

	/**
	 * Performs the actual work of the task.
	 */
	abstract protected void doWork()
			throws ConstructMetadata.ConstructMetadataException,
			FileSystemCompiler.ExTerminated, ExSyntaxError,
			ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
			ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
			ServerClient.ExServer, ServerClient.ExSessionInvalid,
			AssetImportProfile.ExNotFound, RoutingTable.ExNoRoute,
			XmlDocMaker.ExNoRootNode, arc.xml.xpath.ExSyntaxError,
			XPath.ExInvalid, IOException;

	/**
	 * Callback invoked when the task completes.
	 */
	protected void onCompleted() throws ApplicationManager.ExNoDesktop,
			IOException {

		// Nop
	}

	/**
	 * Callback invoked when the task aborts.
	 */
	protected void onAborted() {

		// Nop
	}

	/**
	 * Callback invoked when the task fails.
	 */
	protected void onFailed() {

		// Nop
	}

	/**
	 * Determines whether the task must abort at a certain point in its lifetime.
	 * In order to request abortion of a task, use the abort method. In order to
	 * respond to such a request, methods handling the tasking logic must check
	 * this method's result, and in case true is returned, the workload should
	 * end by throwing a Task.ExAborted exception.
	 * 
	 * @return Whether the task must stop its working cycle and abort.
	 */
	public boolean isAbortRequested() {

		// This task's lock is held only while reading its own state and never while the parent is
		// asked, so the two locks are never held together.
		synchronized (this) {

			if (this.state.isStopping()) {

				return true;
			}
		}

		// An abort requested on any ancestor also applies to this task.
		if (this.parent != null) {

			return this.parent.isAbortRequested();
		}

		return false;
	}

	/**
	 * Returns whether this task is completed and successful
	 */
	public boolean isCompleted() {

		synchronized (this) {

			if (this.state.equals(TaskState2.COMPLETED)) {

				return true;
			}

			return false;
		}
	}

	/**
	 * Method called to check for abortion request from the user. In case abort
	 * has been requested, a Task.ExAborted exception is thrown.
	 */
	protected void checkAborted() {

		if (this.isAbortRequested() == true) {

			// Task.ExAborted is thrown without a throws clause, so it is unchecked and passes
			// through doWork without being declared.
			throw (new Task.ExAborted());
		}
	}

	/**
	 * Sets the state; entering COMPLETED records the end time.
	 */
	public synchronized void setState(TaskState2 state) {

		this.state = state;

		// Only COMPLETED stamps the end time here; the other end states get it from markEnd.
		if (this.state.equals(TaskState2.COMPLETED)) {

			this.endTime = SystemTime.currentTimeMillis();
		}
	}

	/**
	 * The error the task failed with, or null.
	 */
	public synchronized Throwable getError() {

		return this.error;
	}

	/**
	 * Records the error, marks the task as failed and logs the error.
	 */
	protected synchronized void setError(Throwable e) {

		this.error = e;
		// Sets FAILED directly, without going through setState.
		this.state = TaskState2.FAILED;

		System.out.println(new Date()
				+ ": "
				+ this.getType()
				+ ": error: "
				+ e.getClass().getName()
				+ ": " + e.getMessage());

		e.printStackTrace();

		Throwable cause = e.getCause();

		while (cause != null) {

			System.out.println("Caused By: " + cause.getClass().getName()
					+ ": " + cause.getMessage());

			cause.printStackTrace();

			cause = cause.getCause();
		}
	}

	/**
	 * Records the error, marks the task as failed for retry and logs the error.
	 */
	public synchronized void setRetryError(Throwable e) {

		this.error = e;
		// FAILED_RETRY marks a failure the task is retrying, unlike FAILED.
		this.state = TaskState2.FAILED_RETRY;

		System.out.println(new Date()
				+ ": "
				+ this.getType()
				+ ": error (retrying): "
				+ e.getClass().getName()
				+ ": " + e.getMessage());

		e.printStackTrace();

		Throwable cause = e.getCause();

		while (cause != null) {

			System.out.println("Caused By: " + cause.getClass().getName()
					+ ": " + cause.getMessage());

			cause.printStackTrace();

			cause = cause.getCause();
		}
	}

	/**
	 * Marks the task as still active.
	 */
	protected synchronized void clearEndTime() {

		this.endTime = -1;
	}

	/**
	 * This method is called at the end of each task's execution. It stores the
	 * time the task ended for later reference. It also removes tasks
	 * configured with a timeout of zero upon completion of their execution
	 * part.
	 */
	protected synchronized void markEnd() {

		// Overwrites the time stamped by setState(COMPLETED) with the actual end of execution.
		this.endTime = SystemTime.currentTimeMillis();

		// A timeout of 0 removes the task as soon as it ends.
		if (this.timeout == 0) {

			this.removeIfFinished();
		}
	}

	/**
	 * This method checks the clock for whether the timeout for this task has
	 * been reached. In that case, the task is removed if it has finished.
	 */
	public synchronized void checkTimeout() {

		/*
		 * Tasks that have not completed are not subject to the timeout
		 */
		if (!this.hasEndTime()) {

			return;
		}

		/*
		 * Special case, if the timeout for the task is -1, this implies the
		 * task won't time out
		 */
		if (this.timeout == -1) {

			return;
		}

		long now = SystemTime.currentTimeMillis();
		long diff = now - this.endTime;

		// The comparison is strict; for example, with an end at 10000 and a timeout of 5000, the
		// task is kept at 15000 and removed at 15001.
		if (diff > this.timeout) {

			this.removeIfFinished();
		}
	}

	/**
	 * This method writes the tasks status as xml into the w passed as
	 * parameter. This base method is a top level method call for tasks.
	 * 
	 * @param w
	 *            XmlWriter containing tak representation.
	 */
	public synchronized void writeXml(XmlWriter w,
			boolean showDetails) throws XmlDocMaker.ExNoRootNode {

		// Attributes are given as name/value pairs; etime is -1 while the task is running.
		w.startElement("task", new String[] { "id", String.valueOf(this.getId()),
				"type", this.getType(), "state", this.state.toString(), "ctime",
				String.valueOf(this.getCreationTime()), "etime",
				String.valueOf(this.getEndTime()), "duration",
				String.valueOf(this.getDuration()) });

		// Error and stack elements appear only when an error has been recorded.
		if (this.error != null) {

			w.writeElement("error", this.error.getMessage());
			w.writeElement("stack", Exceptions.getStackTrace(this.error));
		}

		this.writeDetailsXml(w, showDetails);

		w.endElement();
	}

	/**
	 * This method should be implemented and overriden by the actual tasks in
	 * order to be able to print its own details once written into xml.
	 * 
	 * @param w
	 *            XmlWriter to write the details into.
	 */
	protected void writeDetailsXml(XmlWriter w,
			boolean showDetails) throws XmlDocMaker.ExNoRootNode {

		// Nop
	}

	/**
	 * Signals that the task stops because an abort was requested, for example from
	 * checkAborted. It is unchecked, so it passes through doWork without being declared.
	 */
	public static class ExAborted extends RuntimeException {

		public ExAborted() {

			super("Task aborted");
		}
	}
}
