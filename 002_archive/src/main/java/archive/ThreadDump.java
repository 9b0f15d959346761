package archive;

import arc.utils.DateTime;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/*
   This is a utility for use when working with threads.  There are simple
   methods to dump the complete stack trace for all threads to System.out;
   you can also get the dump in a String.
 */
public class ThreadDump {
    public static void printThreadDump () {
        System.out.println(getThreadDump());
    }

    public static String getThreadDump () {
        // No title, notes or filter, and every kind of thread is shown.
        return buildThreadDump(null, null, true, true, true, null);

    }

    /* This generates a detailed report that describes each running thread,
       except those that are filtered out.  Obviously, the information is only
       valid for the moment in time that the report was generated.

       @param title A string describing the purpose and context of the dump.
       @param threadNotes Collection of ThreadNote objects associating
                            a thread to some text note.
       @param showRunnables Whether to display detailed information for
                            threads that are neither waiting nor sleeping.
       @param showSleepers Whether to display detailed information for
                            threads whose top frame is 'sleep'.
       @param showWaiters Whether to display detailed information for
                            threads whose top frame is 'wait'.
       @param filter String that a thread's method calls, class names, file
                     names or thread name must contain, if a thread is to be
                     shown in the output.

     */
    public static String buildThreadDump (String title,
                                          Collection threadNotes,
                                          boolean showRunnables,
                                          boolean showSleepers,
                                          boolean showWaiters,
                                          String filter)
    {
        StringBuffer out = new StringBuffer(4096);
        int numRunning=0, numWaiting=0, numSleeping=0;

        out.append("======== Thread Stack Trace Dump ============\n");
        out.append("\n");
        out.append(DateTime.formatNow());
        out.append("\n");

        if (title != null) {
            out.append("\n");
            out.append(title);
            out.append("\n\n");
        }

        // The snapshot covers all live threads. It may be stale by the time each thread is
        // described.
        Iterator dumpIt = Thread.getAllStackTraces().entrySet().iterator();
        while (dumpIt.hasNext()) {
            Map.Entry entry = (Map.Entry)(dumpIt.next());

            Thread currentThread = (Thread)(entry.getKey());

            StackTraceElement[] stack =
                (StackTraceElement[])(entry.getValue());

            // Threads removed by the filter are also left out of the summary counts.
            if (ThreadDump.matchesFilter(currentThread, stack, filter) == false)
                continue;

            boolean runnable = true;
            boolean waiting = false;
            boolean sleeping = false;
            
            // A thread with an empty stack counts as running.
            if (stack.length > 0) {
                StackTraceElement top = stack[0];

                String method = top.getMethodName();

                // Only the top frame's method name decides the state, so any method named "wait"
                // or "sleep" counts, whatever its class.
                if (method.equals("wait")) {
                    waiting = true;
                    runnable = false;
                    numWaiting++;
                }
                else if (method.equals("sleep")) {
                    sleeping = true;
                    runnable = false;
                    numSleeping++;
                }
            }

            boolean include = true;

            // Hidden threads are still counted in the summary.
            if (runnable) {
                numRunning++;
                if (showRunnables == false)
                    include = false;
            }
            if (sleeping && showSleepers == false)
                include = false;
            if (waiting && showWaiters == false)
                include = false;

            if (include) {
                out.append("---------- Thread --------\n");
                out.append(ThreadInfo.describe(currentThread));
                out.append("\n");
                String note = ThreadDump.findNote(currentThread, threadNotes);
                if (note != null) {
                    out.append(note);
                    out.append("\n");
                }
                out.append("\n");

                // Worker threads also print their execution context ahead of the stack trace.
                if (currentThread instanceof WorkerThread) {
                    out.append("---- Execution Context ----\n");
                    WorkerThread workerThread = (WorkerThread)currentThread;
                    workerThread.appendOutputTo(out);
                    out.append("\n--------------------------\n");
                    out.append("\n");
                }

                StackTraces.appendStackTrace(out, stack);

                out.append("\n");
            }

        }

        out.append("\n\n");
        out.append("==============================================");
        out.append("\nSummary:\n\n");
        out.append("  Running:  " + numRunning + "\n");
        out.append("  Waiting:  " + numWaiting + "\n");
        out.append("  Sleeping: " + numSleeping + "\n\n");
        out.append("==============================================");
        return out.toString();
    }

    private static boolean matchesFilter (Thread thread,
                                          StackTraceElement[] stack,
                                          String filter)
    {
        // A null filter shows every thread; the match is case-sensitive.
        if (filter == null)
            return true;
        
        String name = thread.getName();
        if (name.contains(filter))
            return true;
        
        for (StackTraceElement element : stack) {
            String clazz = element.getClassName();
            String method = element.getMethodName();
            // The file name can be null when the frame has no source information.
            String file = element.getFileName();
            if (clazz != null && clazz.contains(filter))
                return true;
            if (method != null && method.contains(filter))
                return true;
            if (file != null && file.contains(filter))
                return true;
        }
        return false;
    }

    private static String findNote (Thread thread, Collection threadNotes) {
        if (threadNotes == null)
            return null;
        Iterator itn = threadNotes.iterator();
        while (itn.hasNext()) {
            ThreadNote note = (ThreadNote)(itn.next());
            // The first note for the thread wins. A note with a null thread throws here.
            if (note.getThread().equals(thread))
                return note.getNote();
        }
        return null;
    }
}
