package app.net.task;

import app.store2.SyncAbortException;

/**
 * Passed into store operations so long-running work can poll for pause or cancel and stop with
 * SyncAbortException.
 */
public interface ProgressListener {

    /**
     * Checks whether the task has been stopped.
     *
     * @return {@code true} if the task was paused or cancelled.
     */
    boolean isStopped();

    /**
     * Used in combination with {@link #isStopped()} to abort a stopped task.
     * @throws SyncAbortException if the task was stopped.
     */
    void checkCancelled() throws SyncAbortException;

}
