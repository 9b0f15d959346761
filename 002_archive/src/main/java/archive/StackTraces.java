/*
 * Captures the current thread's stack, drops the frames that belong to the capture itself, and
 * renders the rest one per line as "at class.method(file:line)".
 */
package archive;

import java.util.Arrays;

public class StackTraces {

	/**
	 * Returns the current thread's stack without its three innermost frames.
	 */
	public static StackTraceElement[] getCallerStack() {
		// WorkerThread.currentThread is the static Thread.currentThread it inherits, so this works
		// on any thread.
		return skipFrames(WorkerThread.currentThread().getStackTrace());
	}

	/**
	 * Here the third dropped frame is this method, so the text starts at its caller; deleteFile's
	 * log therefore begins at deleteFile.
	 */
	public static String getCallerTraceText() {
		return formatStackTrace(getCallerStack());
	}

	public static String currentStackTraceString() {
		// Calls getCallerStack directly, like getCallerTraceText, so the same frames are skipped.
		return formatStackTrace(getCallerStack());
	}
	
	// this will let us skip past:
	// 1. Thread.getStackTrace
	// 2. getCallerStack
	// 3. the caller of getCallerStack
	private static StackTraceElement[] skipFrames(StackTraceElement[] elements) {
		return Arrays.copyOfRange(elements, 3, elements.length);
	}
	
	public static String formatStackTrace(StackTraceElement[] elements) {
		return formatStackTrace(elements, 0);
	}
	
	public static String formatStackTrace(StackTraceElement[] elements, int indentColumn) {
		if (elements == null)
			return "";

		StringBuffer res = new StringBuffer();
		appendStackTrace(res, elements, indentColumn);
		return res.toString();
	}
	
	public static void appendStackTrace(StringBuffer res, StackTraceElement[] elements) {
		appendStackTrace(res, elements, 0);
	}
	
	/**
	 * Indent spaces follow each newline, so every line after the first is indented and the text
	 * ends with the indent; e.g. column 2 gives "at A.b(A.java:10)\n  at C.d(C.java:4)\n  ".
	 */
	public static void appendStackTrace(StringBuffer res, StackTraceElement[] elements, int indentColumn) {
		if (elements == null)
			return;

		for (int ix = 0; ix < elements.length; ix++) {
			StackTraceElement element = elements[ix];

			res.append("at "); // nls

			res.append(element.getClassName());
			res.append(".");
			res.append(element.getMethodName());
			res.append("(");

			if (element.isNativeMethod()) {
				res.append("native code"); // nls
			} else if (element.getFileName() == null) {
				res.append("unknown file"); // nls
			} else {
				res.append(element.getFileName());
				res.append(":");
				res.append(element.getLineNumber());
			}

			res.append(")");
			res.append("\n");

			for (int i = 0; i < indentColumn; i++) {
				res.append(" ");
			}
		}
	}
}
