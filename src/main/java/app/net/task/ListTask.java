package app.net.task;

import java.util.ArrayList;

import app.log.ErrorLogger;
import app.store2.StorageException;
import app.util2.StringFormat;

/**
 * Searches the store by key.
 */
public class ListTask extends LoadTask {

    public ArrayList items;
    public final String key;

    public ListTask(String params) {
        super(2, 1);
        this.key = params;
    }

    @Override
    protected void execute() throws StorageException {
        try {
            items = client.search(key, this);
        } catch (StorageException e) {
            // The failure is reported and rethrown, so run() keeps it: hasError() returns true and
            // the task is not marked done.
            ErrorLogger.logError(e, 614);
            throw e;
        }
    }

    @Override
    public String toString() {
        return StringFormat.format("Type: %s, pattern: %s. Super: %s", getClass().getSimpleName(), key, super.toString());
    }
}
