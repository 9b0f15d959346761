/*
 * Lists the lifecycle states of a task. ABORTING and ABORTED count as stopping, and ABORTED,
 * FAILED and COMPLETED count as finished, while FAILED_RETRY and the active states count as
 * neither.
 */
package archive;

public enum TaskState2 {

    INITIAL, SUBMITTED, RUNNING, ABORTING, ABORTED, FAILED, COMPLETED, FAILED_RETRY;

    public static TaskState2[] valuesCopy() {
        return (TaskState2[]) values().clone();
    }

    public boolean isStopping() {
        switch (this) {
        case ABORTING:
        case ABORTED:
            return true;
        default:
            return false;
        }
    }

    public boolean isFinished() {
        switch (this) {
        case ABORTED:
        case FAILED:
        case COMPLETED:
            return true;
        default:
            return false;
        }
    }

}
