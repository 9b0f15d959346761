package arc.mf.client.log;

import arc.mf.client.plugin.Plugin;

import com.google.gwt.core.client.JavaScriptObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Client-side log of recent events, kept in a bounded list shared across the page and mirrored to
 * the parent page in a plugin environment.
 */
public class EventLog {

	public static enum Status {
		INFORMATION, WARNING, ERROR;
	};

	public static class Event {
		private Date _time;
		private String _app;
		private Status _status;
		private String _message;

		public Event(String app, Status status, String message) {
			_time = new Date(System.currentTimeMillis());
			_app = app;
			_status = status;
			_message = message;
		}

		public Date time() {
			return _time;
		}

		public String application() {
			return _app;
		}

		public Status status() {
			return _status;
		}

		public String details() {
			return _message;
		}

	}

	public static final int DEFAULT_MAX_NB_EVENTS = 100;

	private static boolean _enabled = false;

	private static LinkedList<Event> _events = new LinkedList<Event>();

	private static int _maxNbEvents = DEFAULT_MAX_NB_EVENTS;

	private static List<EventLogListener> _ls = new ArrayList<EventLogListener>();

	/**
	 * Holds whatever window.logReport was before this module replaced it, so messages can be
	 * chained to it.
	 */
	private static JavaScriptObject _logReport = null;

	public static void initialize() {
		if (_logReport == null) {
			_logReport = createGlobalReportFn();
		}
	}

	/**
	 * Wraps any existing window.logReport so that earlier handlers still run before this module
	 * records the event; the status string must match a Status name or valueOf throws.
	 */
	private native static JavaScriptObject createGlobalReportFn()/*-{
		var logReport = $wnd.logReport || function (m_app, m_status, m_message) {};
		$wnd.logReport = function (p_app, p_status, p_message) {
    		logReport(p_app, p_status, p_message);
			return @arc.mf.client.log.EventLog::report(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)(p_app, p_status, p_message);
		};
		return logReport;
	}-*/;

	public static void addListener(EventLogListener l) {
		_ls.add(l);
	}

	public static void removeListener(EventLogListener l) {
		_ls.remove(l);
	}

	public static void enable() {
		_enabled = true;
	}

	public static void disable() {
		_enabled = false;
	}

	public static int maxNbEvents() {
		return _maxNbEvents;
	}

	public static void setMaxNbEvents(int max) {
		_maxNbEvents = max;
	}

	public static List<Event> events() {
		return _events;
	}

	/**
	 * Called from JavaScript with the status as a string, for example "WARNING".
	 */
	private static void report(String app, String status, String msg) {
		// The script wrapper has already passed the event to the previous handler.
		if (Plugin.isPluginEnvironment()) {
			return;
		}
		report(app, Status.valueOf(status), msg);
	}

	/**
	 * Appends an event, evicting the oldest once the list holds maxNbEvents entries. In a plugin
	 * environment the event goes only to the global function and is not stored here.
	 */
	public static void report(String app, Status status, String msg) {
		/* in case this was not initialized yet */
		initialize();

		/*
		 * report with the global function if we are running in a plugin
		 * environment. So that the parent page will get a copy of the message
		 */
		if (Plugin.isPluginEnvironment()) {
			report(_logReport, app, status.toString(), msg);
			return;
		}
		if (!_enabled) {
			return;
		}
		// A maximum of zero turns off storing events entirely.
		if (_maxNbEvents == 0) {
			return;
		}
		// Evict the oldest events until there is room, which also trims the list back down when
		// the maximum is lowered below the current size.
		while (!_events.isEmpty() && _events.size() >= _maxNbEvents) {
			Event m = _events.removeFirst();
			if (_ls != null) {
				for (EventLogListener l : _ls) {
					l.removed(m);
				}
			}
		}
		Event m = new Event(app, status, msg);
		_events.add(m);
		if (_ls != null) {
			for (EventLogListener l : _ls) {
				l.added(m);
			}
		}
	}

	private native static void report(JavaScriptObject report, String app,
			String status, String msg) /*-{
		report(app, status, msg);
	}-*/;

	public static void clear() {
		_events.clear();
		if (_ls != null) {
			for (EventLogListener l : _ls) {
				l.cleared();
			}
		}
	}

}
