/*
 * Exports the record for requestId as a JSON object into result, running as task type 3, mode 1.
 */
package app.net.task;

import org.json.JSONObject;

import app.store2.StorageException;
import app.util2.StringFormat;

public class JsonFetchTask extends LoadTask {

    public final long requestId;

    public JSONObject result;

    public JsonFetchTask(long requestId) {
        super(3, 1);
        this.requestId = requestId;
    }

    @Override
    protected void execute() throws StorageException {
        // Passing itself as the progress listener lets a stop abort the export.
        result = client.exportJson(requestId, this);
    }

    @Override
    public String toString() {
        return StringFormat.format("Type: %d, pattern: %s. Super: %s", type, getClass().getSimpleName(), super.toString());
    }
}
