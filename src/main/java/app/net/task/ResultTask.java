/*
 * Runs the client's queryBy with itself as the progress listener and keeps the returned value in
 * result, as task type 5, mode 1.
 */
package app.net.task;

import app.store2.StorageException;
import util.OversizedField;
import app.util2.StringFormat;

public class ResultTask extends LoadTask {

    public OversizedField result;

    public ResultTask() {
        super(5, 1);
    }

    @Override
    protected void execute() throws StorageException {
        result = client.queryBy(this);
    }

    @Override
    public String toString() {
        return StringFormat.format("Type: %s. Super: %s", getClass().getSimpleName(), super.toString());
    }
}
