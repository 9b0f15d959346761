/*
 * Callback that reports how a best-effort abort ended, with an optional error.
 */
package arc.mf.client.future;

public interface FutureAbortListener {

    public enum Outcome {
        ABORTED, COMPLETED, FAILED, ABORT_NOT_SUPPORTED
    }

    public void aborted(Outcome outcome, Throwable ae);
}
