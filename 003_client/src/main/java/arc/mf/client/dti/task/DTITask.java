package arc.mf.client.dti.task;

import arc.mf.client.LocalAgent;
import arc.mf.client.Output;
import arc.mf.client.ResponseHandler;
import arc.mf.client.dti.DTI;
import arc.mf.client.util.DateTime;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;
import arc.mf.client.xml.XmlWriter;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DTITask {

	/**
	 * Names are matched to the server's state text after upper-casing in createTask, so they must
	 * stay upper case.
	 */
	public static enum State { // case is important
		INITIAL, SUBMITTED, RUNNING, ABORTING, ABORTED, FAILED, FAILED_RETRY, COMPLETED;

		/**
		 * FAILED_RETRY does not count as finished, so monitoring keeps polling it.
		 */
		public boolean finished() {
			switch (this) {
			case ABORTED:
			case FAILED:
			case COMPLETED:
				return true;
			default:
				return false;
			}
		}

		public String label() {
			switch (this) {
			case FAILED_RETRY:
				return "FAILED (WILL RETRY)";
			default:
				return name();
			}
		}
	}

	private long _id;
	private State _status;

	private Date _ctime;
	private Date _etime;

	private long _duration;

	private String _error;
	private String _errorStack;

	private double _progress;

	protected DTITask() {
		_id = -1;
		_status = State.INITIAL;

		_error = null;

		_progress = 0.0;

		// dates
		_ctime = null;
		_etime = null;
		_duration = 0;
	}

	private DTITask(long id, State status) {
		_id = id;
		_status = status;
		_error = null;
		_errorStack = null;

		_progress = 0.0;

		// dates
		_ctime = null;
		_etime = null;
		_duration = 0;
	}

	protected DTITask(long id, State status, XmlElement te) throws Throwable {
		this(id, status);

		// dates
		long ctime = te.longValue("@ctime", -1);
		// -1 is used as a marker for an absent attribute, so a real time of -1 would also read as
		// null.
		if (ctime == -1) {
			_ctime = null;
		} else {
			_ctime = new Date(ctime);
		}

		long etime = te.longValue("@etime", -1);
		if (etime == -1) {
			_etime = null;
		} else {
			_etime = new Date(etime);
		}

		_duration = te.longValue("@duration", 0);

	}

	public abstract String type();

	public abstract String userFriendlyTypeName();

	public abstract String description();

	public long id() {
		return _id;
	}

	public Date createTime() {
		return _ctime;
	}

	public Date endTime() {
		return _etime;
	}

	public long duration() {
		return _duration;
	}

	public State status() {
		return _status;
	}

	public String error() {
		return _error;
	}

	public String errorStack() {
		return _errorStack;
	}

	/**
	 * Joins message and stack with an HTML line break; null only if both are null.
	 */
	public String errorAndStack() {
		if (_error == null) {
			return _errorStack;
		}
		if (_errorStack == null) {
			return _error;
		}
		return _error + "<br/>" + _errorStack;
	}

	protected void setError(String e) {
		_error = e;
	}

	protected void setErrorStack(String es) {
		_errorStack = es;
	}

	/**
	 * Equality uses the id only, so any two unsubmitted tasks (id -1) are equal. hashCode is not
	 * overridden.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DTITask) {
			DTITask ot = (DTITask) o;
			return id() == ot.id();
		}
		return false;
	}

	/**
	 * Progress of exactly 0.0 is treated as "no progress reporting".
	 */
	public boolean willReportProgress() {
		if (_progress == 0.0) {
			return false;
		}
		return true;
	}

	public double progress() {
		return _progress;
	}

	protected void setProgress(double percent) {
		_progress = percent;
	}

	public String progressSummary() {
		return null;
	}

	public boolean finished() {
		return _status.finished();
	}

	/**
	 * Create the corresponding task on the server side.
	 */
	public void create() {
		create(null);
	}

	/**
	 * Create the corresponding task on the server side.
	 *
	 * @param ch
	 *            a creation handler, may be null.
	 */
	public <T> void create(final DTITaskCreateHandler<T> ch) {
		XmlStringWriter w = new XmlStringWriter();
		createServiceArgs(w);

		// Set before the request completes and never reverted on error.
		_status = State.SUBMITTED;

		LocalAgent.execute(createServiceName(), w.document(), new ResponseHandler() {

			@Override
			public void processError(Throwable se) {
				if (ch != null) {
					ch.failed();
				}
			}

			@Override
			@SuppressWarnings("unchecked")
			public void processResponse(XmlElement xe, List<Output> outputs) {
				try {
					_id = xe.longValue("id");
					// A task the server finishes at once is returned as a fresh task built from
					// the reply, not as this object.
					String status = xe.stringValue("id/@status", "submitted");
					if (status.equals("completed")) {
						if (ch != null) {
							XmlElement te = xe.element("task");
							ch.completed((T) createTask(te));
						}
					} else {
						if (ch != null) {
							ch.created((T) DTITask.this);
						}
					}
				} catch (Throwable t) {
					if (ch != null) {
						ch.failed();
					}
					LocalAgent.handleError(createServiceName(), t);
				}
			}
		});
	}

	protected abstract String createServiceName();

	protected void createServiceArgs(XmlWriter w) {
	}

	/**
	 * Monitor the specified task status (using a Timer).
	 * 
	 * @param <T>
	 *            the task class.
	 * @param delay
	 *            interval between checks, in milliseconds.
	 * @param discardIfComplete
	 *            discard the task once it is complete
	 * @param sh
	 *            the handler.
	 * @return the Timer (can be used to stop monitoring with <code>Timer.cancel()</code>).
	 */
	public <T> Timer monitor(final int delay, final boolean discardIfComplete, final DTITaskStatusHandler<T> sh) {
		// Runs after 1 ms, then status() reschedules itself every delay ms. Task data is always
		// requested here.
		Timer t = new Timer() {
			public void run() {
				status(this, delay, id(), true, discardIfComplete, sh);
			}
		};
		t.schedule(1);
		return t;
	}

	/**
	 * Monitor the specified task status (using a Timer).
	 * 
	 * @param <T>
	 *            the task class.
	 * @param id
	 *            the task id.
	 * @param delay
	 *            interval between checks, in milliseconds.
	 * @param getData
	 *            if true, will retrieve the task-specific data (warning: time-consuming for some tasks!).
	 * @param discardIfComplete
	 *            discard the task once it is complete
	 * @param sh
	 *            the handler.
	 * @return the Timer (can be used to stop monitoring with <code>Timer.cancel()</code>).
	 */
	public static <T> Timer monitor(final long id, final int delay, final boolean getData,
			final boolean discardIfComplete, final DTITaskStatusHandler<T> sh) {
		Timer t = new Timer() {
			public void run() {
				status(this, delay, id, getData, discardIfComplete, sh);
			}
		};
		t.schedule(1);
		return t;
	}

	/**
	 * Monitor the set of tasks (using a Timer).
	 *
	 * @param delay
	 *            interval between polls, in milliseconds.
	 * @param sh
	 *            handler.
	 * @return Timer.
	 */
	public static Timer monitorAll(final int delay, final DTITaskSetStatusHandler sh) {
		Timer t = new Timer() {
			public void run() {
				statusOfAll(this, delay, sh);
			}
		};
		t.schedule(1);
		return t;
	}

	/**
	 * Retrieve the status of the set of tasks.
	 *
	 * @param sh
	 *            the handler.
	 */
	public static void statusOfAll(DTITaskSetStatusHandler sh) {
		// Only this public form checks DTI.enabled(); the timed poll does not.
		if (!DTI.enabled()) {
			sh.status(null);
			return;
		}
		statusOfAll(null, 0, sh);
	}

	/**
	 * Retrieve the status of the set of tasks periodically (using a Timer).
	 * 
	 * @param t
	 *            the timer (rescheduled after each poll), may be null.
	 * @param delay
	 *            interval in milliseconds between polls.
	 * @param sh
	 *            handler.
	 */
	private static void statusOfAll(final Timer t, final int delay, final DTITaskSetStatusHandler sh) {
		LocalAgent.execute("task.describe", null, new ResponseHandler() {

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				try {

					List<XmlElement> tes = xe.elements("task");
					if (tes == null) {
						sh.status(null);
					} else {
						List<DTITask> tasks = new ArrayList<>();
						for (XmlElement te : tes) {
							tasks.add(createTask(te));
						}
						sh.status(tasks);
					}

					// Reschedules only after a successful reply, so one error or parse failure
					// stops periodic polling.
					if (t != null) {
						t.schedule(delay);
					}
				} catch (Throwable t) {
					sh.status(null);
					// Errors are reported under the name "task.status", though the service called
					// is "task.describe".
					LocalAgent.handleError("task.status", t);
				}
			}

			@Override
			public void processError(Throwable se) {
				sh.status(null);
				LocalAgent.handleError("task.status", se);
			}
		});
	}

	/**
	 * Retrieve the status of the specified task.
	 * 
	 * @param <T>
	 *            the task class.
	 * @param id
	 *            id of the task.
	 * @param getData
	 *            if true, will retrieve task-specific data.
	 * @param discardIfComplete
	 *            if true, will try to remove the task once it is complete.
	 * @param sh
	 *            handler
	 */
	public static <T> void status(long id, boolean getData, boolean discardIfComplete, DTITaskStatusHandler<T> sh) {
		status(null, 0, id, getData, discardIfComplete, sh);
	}

	/**
	 * Retrieve the status of the specified task periodically (using a Timer).
	 * 
	 * @param <T>
	 *            the task class.
	 * @param t
	 *            the timer.
	 * @param delay
	 *            the interval between polls.
	 * @param id
	 *            the task id.
	 * @param getData
	 *            if true, will retrieve task-specific data.
	 * @param discardIfComplete
	 *            if true, will try to remove the task once it is complete.
	 * @param sh
	 *            handler.
	 */
	@SuppressWarnings("unchecked")
	private static <T> void status(final Timer t, final int delay, final long id, final boolean getData,
			final boolean discardIfComplete, final DTITaskStatusHandler<T> sh) {
		// An unsubmitted task (id -1) is reported as null with no server call.
		if (id == -1) {
			sh.status(t, null);
		} else {
			XmlStringWriter w = new XmlStringWriter();
			w.add("id", id);
			w.add("get-data", getData);
			w.add("discard-if-complete", discardIfComplete);
			LocalAgent.execute("task.describe", w.document(), new ResponseHandler() {

				@Override
				public void processResponse(XmlElement xe, List<Output> outputs) {
					try {
						XmlElement te = xe.element("task");

						// A missing task gets a null timer and the timer is not rescheduled, so
						// polling stops.
						if (te == null) {
							sh.status(null, null);
						} else {
							DTITask task = createTask(te);
							// Rescheduled before the handler runs, so the handler can cancel the
							// timer in t. A finished task cancels it after the handler.
							if (t != null) {
								t.schedule(delay);
							}
							sh.status(t, (T) task);

							if (task.finished()) {
								if (t != null) {
									t.cancel();
								}
							}
						}
					} catch (Throwable e) {
						sh.status(t, null);
						LocalAgent.handleError("task.status", e);
					}
				}

				@Override
				public void processError(Throwable se) {
					sh.status(t, null);
				}
			});
		}
	}

	/**
	 * Monitor the total number of tasks.
	 *
	 * @param delay
	 *            in milliseconds. Polling interval.
	 * @param ch
	 *            handler. Will be called with argument -1 if a failure occurs.
	 * @return the timer (to be able to stop it).
	 */
	public static Timer monitorNumberOfTasks(final int delay, final DTITaskCountHandler ch) {
		Timer t = new Timer() {
			public void run() {
				checkNbTasksNow(this, delay, ch);
			}
		};
		// Unlike the other monitors, the first check waits a full delay.
		t.schedule(delay);
		return t;
	}

	/**
	 * Check the total number of tasks.
	 *
	 * @param t
	 *            the timer (to relaunch).
	 * @param delay
	 *            the timer delay.
	 * @param ch
	 *            count handler. -1 if a failure occured.
	 */
	private static void checkNbTasksNow(final Timer t, final int delay, final DTITaskCountHandler ch) {
		LocalAgent.execute("task.count", new ResponseHandler() {

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				try {
					int total = xe.intValue("total");
					ch.counted(total);
					if (t != null) {
						t.schedule(delay);
					}
				} catch (Throwable t) {
					ch.counted(-1);
					LocalAgent.handleError("task.count", t);
				}
			}

			@Override
			public void processError(Throwable e) {
				ch.counted(-1);
			}
		});
	}

	private static DTITask createTask(XmlElement te) throws Throwable {
		String type = te.value("@type");
		long id = te.longValue("@id");
		// The state text must match a State name after upper-casing, or valueOf throws and the
		// caller reports failure.
		State status = State.valueOf(te.value("@state").toUpperCase());

		DTITask task = TaskTypeRegistry.create(type, id, status, te);

		// Error text is read only for failed states; other tasks keep a null error.
		if (status.equals(State.FAILED) || status.equals(State.FAILED_RETRY)) {
			task.setError(te.value("error"));
			task.setErrorStack(te.value("stack"));
		}

		return task;
	}

	/**
	 * Abort this task.
	 */
	public void abort() {
		abort(id(), null);
	}

	/**
	 * Abort this task.
	 *
	 * @param ah
	 *            handler.
	 */
	public void abort(DTITaskAbortHandler ah) {
		abort(id(), ah);
	}

	/**
	 * Abort the specified task.
	 *
	 * @param id
	 *            task id.
	 * @param ah
	 *            handler.
	 */
	public static void abort(final long id, final DTITaskAbortHandler ah) {
		XmlStringWriter w = new XmlStringWriter();
		w.add("id", id);

		LocalAgent.execute("task.abort", w.document(), new ResponseHandler() {

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				if (ah == null) {
					return;
				}
				try {
					ah.aborted(id, xe.booleanValue("aborted", false));
				} catch (Throwable t) {
					ah.aborted(id, false);
					LocalAgent.handleError("task.abort", t);
				}
			}

			@Override
			public void processError(Throwable se) {
				if (ah == null) {
					return;
				}
				// On a service error the handler gets id -1, not the requested id.
				ah.aborted(-1, false);
			}
		});
	}

	/**
	 * Discard this task.
	 */
	public void discard() {
		discard(id(), null);
	}

	/**
	 * Discard this task.
	 *
	 * @param dh
	 *            the discard handler.
	 */
	public void discard(DTITaskDiscardHandler dh) {
		discard(id(), dh);
	}

	/**
	 * Discard the specified task.
	 *
	 * @param id
	 *            the task Id.
	 * @param dh
	 *            the discard handler.
	 */
	public static void discard(final long id, final DTITaskDiscardHandler dh) {
		XmlStringWriter w = new XmlStringWriter();
		w.add("id", id);

		LocalAgent.execute("task.discard", w.document(), new ResponseHandler() {

			@Override
			public void processResponse(XmlElement xe, List<Output> outputs) {
				if (dh == null) {
					return;
				}
				try {
					dh.discarded(id, xe.booleanValue("discarded", false));
				} catch (Throwable t) {
					dh.discarded(id, false);
					LocalAgent.handleError("task.discard", t);
				}
			}

			@Override
			public void processError(Throwable se) {
				if (dh == null) {
					return;
				}
				// On a service error the handler gets id -1, not the requested id.
				dh.discarded(-1, false);
			}
		});
	}

	/**
	 * Optionally return a widget.
	 */
	public Widget widget() {
		// by default, do not provide a widget
		return null;
	}

	/**
	 * Final report method to be used for export.
	 */
	public final void report(XmlWriter w) {
		// Pushes the task element. The error element is closed inside; the last pop closes the
		// task element after the subclass data.
		w.push("Task", new String[] { "id", String.valueOf(id()), "status", status().label() });
		Date ctime = createTime();
		if (ctime != null) {
			w.add("Created", ctime);
		}
		Date etime = endTime();
		if (etime != null) {
			w.add("Completed", etime);
		}
		w.add("Duration", DateTime.durationAsString(duration()));
		if (error() != null) {
			w.push("Error", new String[] { "type", error() });
			if (errorStack() != null) {
				w.add("Stack Trace", errorStack());
			}
			w.pop();
		}
		doReport(w);
		w.pop();
	}

	/**
	 * Provide the xml report for the task. To be overridden if needed.
	 */
	protected void doReport(XmlWriter w) {

	}
}
