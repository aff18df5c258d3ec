/*
 * Makes onTaskStarted a no-op for NetworkTask listeners; subclasses supply the remaining
 * callbacks.
 */
package app.observer;

import app.server.NetworkTask;

public abstract class AbstractObserver implements NetworkTask.TaskListener {
    @Override
    public void onTaskStarted(NetworkTask task) {}
}
