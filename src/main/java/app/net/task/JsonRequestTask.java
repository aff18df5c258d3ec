/*
 * Sends payload and options as a JSON update for requestId; succeeded holds the client's boolean
 * answer and stays false if the call throws or is aborted.
 */
package app.net.task;

import org.json.JSONObject;

import app.store2.StorageException;
import app.util2.StringFormat;

public class JsonRequestTask extends LoadTask {

    public final long requestId;
    public final JSONObject payload;
    public final JSONObject options;
    public boolean succeeded;

    /**
     * Runs as task type 4, mode 1, and keeps references to both JSON objects.
     */
    public JsonRequestTask(long requestId, JSONObject payload, JSONObject options) {
        super(4, 1);
        this.requestId = requestId;
        this.payload = payload;
        this.options = options;
    }

    @Override
    protected void execute() throws StorageException {

        succeeded = client.applyJsonUpdate(requestId, payload, options, this);
    }

    @Override
    public String toString() {
        return StringFormat.format("Type: %s, requestId: %s. Super: %s", getClass().getSimpleName(), requestId, super.toString());
    }
}
