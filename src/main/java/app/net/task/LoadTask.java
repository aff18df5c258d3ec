/*
 * Base for background jobs that each make one storage call through the shared client and report
 * back through callback. run() executes the subclass's execute() under a single static lock, so
 * tasks never overlap across instances. Each task passes itself to the client as the
 * ProgressListener, so cancel() or pause() can abort work through checkCancelled.
 */
package app.net.task;

import app.log.ErrorLogger;
import app.store2.ItemStore;
import app.store2.StorageException;
import app.store2.SyncAbortException;

public abstract class LoadTask implements Runnable, ProgressListener {

    public final static Object LOCK = new Object();

    boolean cancelled;
    boolean done;
    boolean paused;

    Exception error;

    public final int type;
    public final int mode;

    public TaskListener callback;
    public LoadListener secondaryCallback;

    public ItemStore client;

    public LoadTask(int type, int mode) {
        this.type = type;
        this.mode = mode;
    }

    @Override
    public boolean isStopped() {
        return cancelled || paused;
    }

    @Override
    public void checkCancelled() throws SyncAbortException {

        if(isStopped())
            throw new SyncAbortException();
    }

    protected abstract void execute() throws StorageException;

    @Override
    public void run() {

        try {
            synchronized (LOCK) {

                execute();

                // A task paused or cancelled during execute is not marked done, even if execute
                // returned normally.
                if(!isStopped()) {
                    done = true;
                }
            }
        } catch (SyncAbortException ignored) {
        } catch (Exception e) {
            // Aborts end silently with no error recorded; any other exception is logged and stored
            // for hasError.
            ErrorLogger.logError(e, 288);
            error = e;
        }

        // The callback runs in every outcome, outside the lock.
        if(callback != null)
            callback.onFinished(this);
    }

    public void cancel() {
        cancelled = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean hasError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    public boolean isActive() {
        return !cancelled && !done;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done;
    }

    public interface LoadListener {
        void onLoaded(LoadTask task);
    }

    public interface TaskListener {
        void onFinished(LoadTask task);
    }
}
