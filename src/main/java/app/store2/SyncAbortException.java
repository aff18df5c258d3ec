package app.store2;

/**
 * Thrown by ProgressListener.checkCancelled when a task was paused or cancelled. It is a
 * StorageException so that it leaves execute() the same way, and LoadTask catches it first.
 */
public class SyncAbortException extends StorageException {
}
