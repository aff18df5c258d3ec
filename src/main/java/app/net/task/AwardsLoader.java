/*
 * Fetches daily stats for sectionId over the from-to range into sections, as task type 1 with a
 * caller-chosen mode.
 */
package app.net.task;

import android.util.SparseArray;

import app.store2.StorageException;
import app.util2.StringFormat;

public class AwardsLoader extends LoadTask {

    public final long sectionId;
    public final int from;
    public final int to;

    public SparseArray sections;

    public AwardsLoader(long sectionId, int from, int to, int mode) {
        super(1, mode);

        this.sectionId = sectionId;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void execute() throws StorageException {
        // The task is passed itself so the client can stop when it is paused or cancelled.
        sections = client.getDailyStats(sectionId, from, to, this);
    }

    @Override
    public String toString() {
        return StringFormat.format("Type: %s, sectionId: %d, from: %d, to %d. Super: %s", getClass().getSimpleName(), sectionId, from, to, super.toString());
    }
}
